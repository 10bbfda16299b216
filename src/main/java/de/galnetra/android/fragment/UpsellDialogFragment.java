/*
 * Dialog offering an upgrade: one button opens a store page through an ACTION_VIEW intent and the
 * other only closes the dialog. The Context given to the constructor is stored in a field.
 */
package de.galnetra.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.galnetra.android.R;

@SuppressLint("ValidFragment") 
public class UpsellDialogFragment extends DialogFragment {

	private Context context;

	public UpsellDialogFragment(Context context) {
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent container, so no layout params from a container are applied to
		// the root.
		View view = inflater.inflate(R.layout.layout_upsell_fragment, null);

		// Any failure while setting the title or wiring the buttons is swallowed, and the inflated
		// view is still returned.
		try {
			getDialog().setTitle(R.string.upsell_dialog_title);

			Button buttonUpgradeNow = (Button)view.findViewById(R.id.buttonUpsellUpgradeNow);
			buttonUpgradeNow.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss sits in finally, so the dialog closes whether or not starting the
					// store activity throws.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=de.galnetra.android.paid"));
						startActivity(intent);
					} catch (Throwable t) {
					} finally {
						dismiss();
					}
				}
			});

			Button buttonCancel = (Button)view.findViewById(R.id.buttonUpsellCancel);
			buttonCancel.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} catch (Throwable t) {
		}

		return view;
	}
}
