/*
 * Dialog fragment that shows the text passed under the "basic_dialog_text" argument, with a cancel
 * button that dismisses it. Its content comes from onCreateView, which the default dialog hosts.
 */
package de.galnetra.android.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.galnetra.android.R;

public class BasicDialog extends DialogFragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the text
     * comes from the arguments instead.
     */
    public BasicDialog() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        String text = null;

        View view = inflater.inflate(R.layout.layout_dialog_basic, null);

        Bundle args = getArguments();

        // Without arguments, the message view keeps whatever text the layout defines.
        if (args != null) {
            text = args.getString("basic_dialog_text");

            TextView tv = (TextView) view.findViewById(R.id.dialogMessage);
            if (tv != null) {
                tv.setText(text);
            }
        }


        // The null checks let the same class work with a layout that lacks either view.
        Button button = (Button) view.findViewById(R.id.buttonBasicDialogCancel);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BasicDialog.this.dismiss();
                }
            });
        }


        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }
}
