/*
 * Downloads and SAX-parses the forecast XML feed in the background, as ForecastFragmentTask does,
 * but reports to a ForecastActivity instead of a fragment. Progress values of 33, 66 and 100 drive
 * the activity's progress bar. On completion the list, refresh time and forecast view are set and
 * the loading dialog is dismissed. Failures are swallowed, leaving the empty list from the
 * constructor.
 */
package de.galnetra.android.task;

import android.app.Activity;
import android.os.AsyncTask;

import de.galnetra.android.BaseActivity;
import de.galnetra.android.ForecastActivity;
import de.galnetra.android.Constants;
import de.galnetra.android.ForecastHandler;
import de.galnetra.android.data.Forecast;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Task for downloading and parsing the XML file.
 */
public class ForecastTask extends AsyncTask<Void, Integer, Void> {

	/**
	 * Held strongly and used without a null check, so the task keeps the activity alive until it
	 * finishes; it must be both a ForecastActivity and a BaseActivity.
	 */
	private Activity mContext;
	private ArrayList<Forecast> forecastList;

	/**
	 * @param context Calling activity.
	 */
	public ForecastTask(final Activity context) {
		mContext = context;
		forecastList = new ArrayList<Forecast>();
	}

	@Override
	protected Void doInBackground(Void... params) {
		parseXml();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// This only queues the update from the UI thread; the bar shows 100 after this method
		// returns.
		publishProgress(100);

		ForecastActivity.selectedForecast = null;
		((ForecastActivity) mContext).setForecastList(forecastList);
		((ForecastActivity) mContext).setLastRefreshTime(System.currentTimeMillis());
		((ForecastActivity) mContext).showForecast(false);
		((BaseActivity) mContext).getLoadingDialog().dismiss();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		((BaseActivity) mContext).getProgressBar().setProgress(progress[0]);
	}

	/**
	 * Parses the XML file.
	 */
	private void parseXml() {
		InputStream is = null;
		try {
			final URL url = new URL("https://www.galnetra.de/xmlfeed.aspx");
			final URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(Constants.CONNECTION_TIMEOUT);
			ucon.setReadTimeout(Constants.SOCKET_TIMEOUT);
			ucon.connect();
			is = ucon.getInputStream();
			publishProgress(33);

			final SAXParserFactory factoy = SAXParserFactory.newInstance();
			final SAXParser saxParser = factoy.newSAXParser();
			final ForecastHandler handler = new ForecastHandler();
			saxParser.parse(is, handler);
			publishProgress(66);

			// Replaces the empty list only when connection and parse both succeed.
			forecastList = handler.getForecastList();
		} catch (final MalformedURLException e) {
		} catch (final IOException e) {
		} catch (final ParserConfigurationException e) {
		} catch (final FactoryConfigurationError e) {
		} catch (final SAXException e) {
		} catch (Exception e) {
		} finally {
			// Runs whether or not parsing failed; a null stream means no connection was opened.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
