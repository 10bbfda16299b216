/*
 * Downloads the forecast XML feed off the UI thread, parses it with SAX through ForecastHandler,
 * and hands the resulting list to the ForecastFragment that started the task. Progress goes to 33
 * after connecting, 66 after parsing and 100 at the end, driving the fragment's progress bar.
 * Every failure in parseXml is swallowed, leaving the empty list made in the constructor, so the
 * fragment is then given an empty forecast.
 */
package de.galnetra.android.task;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import de.galnetra.android.Constants;
import de.galnetra.android.ForecastHandler;
import de.galnetra.android.data.Forecast;
import de.galnetra.android.fragment.BaseFragment;
import de.galnetra.android.fragment.ForecastFragment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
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
public class ForecastFragmentTask extends AsyncTask<Void, Integer, Void> {
	
	/**
	 * Held weakly so a pending download does not keep a closed fragment alive; the casts below
	 * require it to be both a ForecastFragment and a BaseFragment.
	 */
	private WeakReference<Fragment> mContext;
	private ArrayList<Forecast> forecastList;

	/**
	 * @param context Calling context.
	 */
	public ForecastFragmentTask(final Fragment context) {
		mContext = new WeakReference<Fragment>(context);
		forecastList = new ArrayList<Forecast>();
	}

	@Override
	protected Void doInBackground(Void... params) {
		parseXml();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Called on the UI thread, this only queues the update, so the bar reaches 100 after this
		// method returns.
		publishProgress(100);

		// Cleared before the fragment check, so the static selection is reset even when no list is
		// delivered.
		ForecastFragment.selectedForecast = null;
		// A fragment collected while the download ran has nothing left to show.
		if (mContext.get() == null) {
			return;
		}
		((ForecastFragment) mContext.get()).setForecastList(forecastList);
		((ForecastFragment) mContext.get()).setLastRefreshTime(System.currentTimeMillis());
		((ForecastFragment) mContext.get()).showForecast(false);
		((BaseFragment) mContext.get()).getLoadingDialog().dismiss();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (mContext.get() != null) {
			((BaseFragment) mContext.get()).getProgressBar().setProgress(progress[0]);
		}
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

			// Reached only when connection and parse both succeed; otherwise the empty list stays.
			forecastList = handler.getForecastList();
		} catch (final MalformedURLException e) {
		} catch (final IOException e) {
		} catch (final ParserConfigurationException e) {
		} catch (final FactoryConfigurationError e) {
		} catch (final SAXException e) {
		} catch (Exception e) {
		} finally {
			// Closes the stream on success and failure alike; a null stream means the connection
			// never opened.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
