/*
 * Fetches a URL's content off the main thread, converts its HTML to plain text and shows that text
 * in the TextView with the given id in the given activity.
 */
package de.galnetra.android.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import de.galnetra.android.Main;
import de.galnetra.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class UrlTask extends AsyncTask<String, Void, String> {

	private int viewId;

	private Activity context;

	private String resultText;

	public UrlTask(Activity context, int viewId) {

		this.context = context;
		this.viewId = viewId;
	}

	
	@Override
	protected void onPostExecute(String result) {
		
		// The view gets the resultText field rather than the result argument, because
		// doInBackground always returns null; after a failed fetch the field stays null.
		super.onPostExecute(result);
		
		((TextView) context.findViewById(this.viewId)).setText(resultText);
	}
	
	public String getResultText() {
		
		return resultText;
	}

	
	@Override
	protected String doInBackground(String... arg0) {

		String url = arg0[0];
		
		// The fetch is skipped when text has already been stored.
		if (resultText == null) {
			InputStream is = null;

			try {
				is = Main.fetch(url);
				String text = Util.convertStreamToString(is);

				resultText = Html.fromHtml(text).toString();

			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (is != null) {

						is.close();
					}
				} catch (IOException e) {
				}

			}
		}
		return null;
	}

}
