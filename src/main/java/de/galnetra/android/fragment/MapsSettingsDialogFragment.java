/*
 * Adjusts map brightness with a seek bar and reports a screen view to analytics. It reads the
 * current value from the parent fragment, which must be both a GmapsFragment and a
 * BrightnessChangedListener because the code casts it to each. Every seek bar change writes the
 * inverted value to "galnetra_settings" and notifies the parent. It then reads the parent's
 * brightness again to refresh the label. Cancel only closes the dialog, so any changes already
 * made stay stored.
 */
package de.galnetra.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galnetra.android.BrightnessChangedListener;
import de.galnetra.android.Constants;
import de.galnetra.android.GlobalState;
import de.galnetra.android.R;
import de.galnetra.android.TrackerName;

public class MapsSettingsDialogFragment extends DialogFragment {
	private TextView textView;
	private SeekBar seekBar;
	/**
	 * Used for reading the brightness and for change notifications; it is cast to the needed type
	 * at each use.
	 */
	private Fragment parentFragment;

	public MapsSettingsDialogFragment(Fragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Analytics failures are swallowed, so they never stop the dialog from opening.
		try {
			Tracker tracker = ((GlobalState) getActivity().getApplication()).getTracker(TrackerName.APP_TRACKER);
			tracker.setScreenName(Constants.SCREEN_NAME_MAPS_SETTINGS_DIALOG);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Throwable t) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_maps_settings_fragment, null);

		getDialog().setTitle(R.string.maps_settings_dialog_title);

		// the seek bar shows the inverse of the stored brightness value
		textView = (TextView) rootView.findViewById(R.id.textBrightness);
		// Example: a stored brightness of 30 shows as "70%".
		textView.setText(getResources().getString(R.string.maps_settings_brightness_hint) + " "
				+ (100 - ((GmapsFragment) parentFragment).getBrightness()) + "%");

		seekBar = (SeekBar) rootView.findViewById(R.id.seekbarBrightness);
		// With progress limited to 0..100, the stored value 100 - progress also stays within
		// 0..100.
		seekBar.setMax(100);
		seekBar.setProgress(100 - ((GmapsFragment) parentFragment).getBrightness());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				SharedPreferences.Editor editor = getActivity()
						.getSharedPreferences("galnetra_settings", Context.MODE_PRIVATE).edit();
				// Progress 70 stores 30. The parent is notified after the commit so it reads the
				// new value, and the label is then rebuilt from the parent's brightness, not from
				// progress.
				editor.putInt("gmapsBrightness", 100 - progress);
				editor.commit();
				((BrightnessChangedListener) parentFragment).onBrightnessChanged();
				textView.setText(getResources().getString(R.string.maps_settings_brightness_hint)
						+ " " + (100 - ((GmapsFragment) parentFragment).getBrightness()) + "%");
			}
		});

		Button buttonCancel = (Button) rootView.findViewById(R.id.settingsButtonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Button buttonDefault = (Button) rootView.findViewById(R.id.settingsButtonDefault);
		buttonDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// This fires onProgressChanged just like a user drag when the progress
					// actually changes, so progress 81 stores 19 and the parent updates.
					seekBar.setProgress(81);
				} catch(Throwable t) {}
			}
		});

		return rootView;
	}
}
