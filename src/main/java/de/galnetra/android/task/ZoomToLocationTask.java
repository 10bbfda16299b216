/*
 * Requests a precipitation forecast for one location from a web service and turns the JSON reply
 * into a list of RainForecastItem objects. Each entry's values, maximum colour and timestamp are
 * copied, and the timestamp is moved from UTC into the device's default time zone. A failed
 * request gives an empty list, and a malformed entry stops parsing while keeping the items already
 * read.
 */
package de.galnetra.android.task;

import android.location.Location;
import android.os.AsyncTask;

import de.galnetra.android.Main;
import de.galnetra.android.data.RainForecastItem;
import de.galnetra.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoomToLocationTask extends AsyncTask<Void, Void, List<RainForecastItem>> {

	/**
	 * No zone is set, so this formats in the device's default zone.
	 */
	protected static final SimpleDateFormat DF = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMAN);
	protected static final SimpleDateFormat TF = new SimpleDateFormat("HH:mm", Locale.GERMAN);

	protected static final SimpleDateFormat UTC_DF = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMAN);
	static {
		UTC_DF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private Location location;

	public ZoomToLocationTask(Location location) {
		super();
		this.location = location;
	}

	@Override
	protected List<RainForecastItem> doInBackground(Void... arg0) {

		List<RainForecastItem> itemList = new ArrayList<RainForecastItem>();

		InputStream is = null;
		String result = null;
		// Locale.US keeps a decimal point in the latitude and longitude, even on devices whose
		// locale uses a comma.
		try {
			is = Main.fetch(String.format(Locale.US,
					"https://api.weather-service.example/precipitation/getforecastbylatlon/?lat=%f&lon=%f&radius=1",
					getLocation().getLatitude(), getLocation().getLongitude()));
			result = Util.convertStreamToString(is);

		} catch (MalformedURLException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (Throwable e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		if (result != null) {
			JSONObject rootObject;
			try {
				rootObject = new JSONObject(result);
				JSONArray rootArray = rootObject.getJSONArray("ForecastResult");
				for (int i = 0; i < rootArray.length(); i++) {
					RainForecastItem item = new RainForecastItem();
					JSONObject curObject = (JSONObject) rootArray.get(i);

					JSONObject maxColor = curObject.getJSONObject("MaxColor");

					item.setAverageValue((float) curObject.getDouble("AverageValue"));
					item.setMaxValue((float) curObject.getDouble("MaxValue"));
					// Each channel becomes two uppercase hex digits, so R 255, G 128 and B 0 give
					// #FF8000.
					item.setCssColor(String.format("#%s%s%s", getHexString(maxColor.getInt("R")),
							getHexString(maxColor.getInt("G")), getHexString(maxColor.getInt("B"))));

					// The local time string holds only digits in the yyyyMMddHHmm pattern, so it
					// parses as a long whose order matches time order.
					item.setForecastDate(Long.parseLong(convertUTCToLocaleDate(curObject.getString("UtcDateString"))));

					itemList.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return itemList;
	}

	/**
	 * A timestamp that does not parse counts as a malformed entry and ends parsing.
	 */
	private String convertUTCToLocaleDate(String utcDateString) throws JSONException {
		Date date = null;
		try {
			// Parsing in UTC and then formatting with DF moves the same instant into the local
			// zone; for example, it shows two hours later where local time is UTC+2.
			date = UTC_DF.parse(utcDateString);
		} catch (ParseException e) {
			throw new JSONException(e.getMessage());
		}

		return (DF.format(date));
	}

	private String getHexString(int value) {
		// Masking keeps only the low byte, so 10 gives 0A and 256 gives 00.
		return String.format("%02X", value & 0xFF);
	}

	public Location getLocation() {

		return location;
	}

	public void setLocation(Location location) {

		this.location = location;
	}

}
