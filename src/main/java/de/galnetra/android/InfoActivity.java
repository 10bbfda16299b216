/*
 * Shows disclaimer text that is downloaded once per process, and lets a tap on the logo close the
 * screen. On each resume, if the static text is still null, a background task fetches
 * DISCLAIMER_URL, strips the HTML to plain text and writes it into the text view. addClickEvent
 * then sets the currently cached text right away and wires the logo click to finish.
 */
package de.galnetra.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.galnetra.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class InfoActivity extends Activity {

    /**
     * Static, so one successful download serves later instances; after a failed fetch it stays
     * null, so the next resume tries again.
     */
    private static String disclaimerText;

    private Handler       handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_view);
        handler = new Handler();
    }

    private void getDisclaimerText() {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {

                if (disclaimerText == null) {
                    InputStream stream = null;
                    try {
                        stream = Main.fetch(Constants.DISCLAIMER_URL);
                        // fromHtml followed by toString keeps only the text and drops the markup
                        // and link spans.
                        disclaimerText = Html.fromHtml(Util.convertStreamToString(stream)).toString();
                    } catch (MalformedURLException e) {
                    } catch (IOException e) {
                    } finally {
                        // The stream is closed in finally whether or not parsing succeeded; errors
                        // from close are ignored.
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object param) {

                // Runs on the main thread after the download, whether it succeeded or not; after a
                // failure it sets null, which leaves the view empty.
                updateText();

            }
        }.execute(null, null, null);
    }

    private void updateText() {

        ((TextView) findViewById(R.id.textViewInfo)).setText(disclaimerText);
    }

    public Handler getHandler() {

        return handler;
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (disclaimerText == null) {
            try {
                getDisclaimerText();
            } catch (Exception e) {
            }
        }
        // Runs before the download finishes, so on the first resume the text view stays empty
        // until updateText runs.
        addClickEvent();
    }

    private void addClickEvent() {

        try {
            ((TextView) findViewById(R.id.textViewInfo)).setText(disclaimerText);
            ImageView logo = (ImageView) findViewById(R.id.logoGalnetraForecast);
            // The layout may lack the logo, so the listener is attached only when the view exists.
            if (logo != null) {
                logo.setClickable(true);
                logo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        gotoMain();
                    }
                });
            }
        } catch (Exception e) {
        }

    }

    private void gotoMain() {

        try {
            // Finishing removes this activity from the back stack and reveals the activity beneath
            // it in the task.
            finish();
        } catch (Exception e) {
        }
    }

}
