/*
 * Shows a dialog whose text view holds a disclaimer downloaded in the background, followed by the
 * app's package name, version name and version code. onCreateView inflates the layout and keeps
 * the text view, and onActivityCreated then starts the download and logs a screen view. The text
 * is cached in a static field, so once a download succeeds, later dialogs reuse it without
 * fetching again. onPostExecute pushes the current value into the view on the main thread, whether
 * or not the fetch worked.
 */
package de.galnetra.android.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.galnetra.android.Constants;
import de.galnetra.android.GlobalState;
import de.galnetra.android.Main;
import de.galnetra.android.R;
import de.galnetra.android.TrackerName;
import de.galnetra.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class AboutDialogFragment extends DialogFragment {
    private TextView textView;
    /**
     * Shared by every instance of the dialog. Null means no download has succeeded yet, so the
     * next dialog tries again.
     */
    private static String DISCLAIMER_TEXT;

    private void getDisclaimerText() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
        // doInBackground runs off the main thread and onPostExecute runs on it, so the text view
        // is only touched from onPostExecute.
        AsyncTask<Void, Void, Void> getDisclaimerText = new AsyncTask<Void, Void, Void>() {

            protected void onPostExecute(Void result) {
                AboutDialogFragment.this.updateText();
            }

            protected Void doInBackground(Void... nothing) {
                InputStream input = null;
                // When the text is already cached, the network step is skipped, but onPostExecute
                // still runs and shows the cached text.
                if (DISCLAIMER_TEXT == null) {
                    try {
                        input = Main
                                .fetch("https://www.precipmap.example/data/text/tekstdisclaimerandroid.txt");
                        // Html.fromHtml turns the HTML into styled text, and toString then drops
                        // the styling, leaving plain text.
                        DISCLAIMER_TEXT = Html.fromHtml(Util.convertStreamToString(input))
                                .toString();
                        DISCLAIMER_TEXT += "\n";

                        int versionNumber;
                        String version;
                        String packageName;

                        // Kept in its own try so that a failure here, for example getActivity
                        // returning null after the fragment detached, still keeps the downloaded
                        // disclaimer, just without the version lines.
                        try {
                            PackageInfo packageInfo = AboutDialogFragment.this.getActivity().getPackageManager()
                                    .getPackageInfo(getActivity().getPackageName(),
                                            PackageManager.GET_META_DATA);
                            versionNumber = packageInfo.versionCode;
                            version = packageInfo.versionName;
                            packageName = packageInfo.packageName;
                            // Adds a blank line, the package name on its own line, then a line of
                            // the form "<versionName> Version [<versionCode>]".
                            DISCLAIMER_TEXT += "\n" + packageName + '\n' + version + " Version [" + versionNumber + "]"
                                + '\n';
                        } catch (Throwable t) {
                            // do nothing
                        }
                    } catch (MalformedURLException exception) {
                        // do nothing
                    } catch (IOException exception) {
                        // do nothing
                    } finally {
                        // Closes the stream whether reading succeeded or threw, and ignores errors
                        // from closing it.
                        try {
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException exception) {
                            // do nothing
                        }
                    }

                }

                return null;
            }
        };
        getDisclaimerText.execute((Void) null, null, null);
    }
    /**
     * If no download has succeeded, DISCLAIMER_TEXT is still null here.
     */
    private void updateText() {
        textView.setText(DISCLAIMER_TEXT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so textView is already assigned when the
        // task's onPostExecute uses it.
        getDisclaimerText();
        // Report to Analytics
        try {
            // Any failure, including a failed cast of the application or a missing tracker, is
            // caught below so that analytics can never stop the dialog from showing.
            GlobalState gs = (GlobalState) getActivity().getApplication();
            Tracker tracker = gs.getTracker(TrackerName.APP_TRACKER);
            tracker.setScreenName(Constants.SCREEN_NAME_ABOUT_DIALOG);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {
            // Analytics not available, not our problem then
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the dialog window supplies the container.
        View view = inflater.inflate(R.layout.layout_about_fragment, null);
        textView = (TextView) view.findViewById(R.id.aboutTextDetail);

        getDialog().setTitle(R.string.about_dialog_title);

        final Button buttonCancel = (Button) view.findViewById(R.id.aboutButtonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
