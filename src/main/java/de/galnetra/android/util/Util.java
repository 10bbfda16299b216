/*
 * Reads input streams into strings and converts dates to and from fixed text patterns. The full
 * "yyyyMMdd HH:mm" pattern is parsed or formatted in either a fixed European zone or UTC, and the
 * time-only "HH:mm" pattern is formatted in UTC or the device zone. All formatters are static and
 * shared by every caller.
 */
package de.galnetra.android.util;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class Util {

	/**
	 * Full-pattern formatter, given its zone in the static block below.
	 */
	private static DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd HH:mm");
	private static DateFormat DATE_FORMATTER_UTC;
	private static DateFormat DATE_FORMATTER_LABEL;
	private static DateFormat DATE_FORMATTER_LABEL_UTC;

	static {
		DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		DATE_FORMATTER_UTC = new SimpleDateFormat("yyyyMMdd HH:mm");
		DATE_FORMATTER_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		// No zone is set here, so this formatter uses the device default zone.
		DATE_FORMATTER_LABEL = new SimpleDateFormat("HH:mm");
		DATE_FORMATTER_LABEL_UTC = new SimpleDateFormat("HH:mm");
		DATE_FORMATTER_LABEL_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		// Without a charset, bytes are decoded as ISO-8859-1.
		return convertStreamToString(is, "ISO-8859-1");
	}

	public static String convertStreamToString(InputStream inputStream, String charset) throws IOException {

		// A null stream gives an empty string rather than an exception.
		if (inputStream != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				inputStream.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	public static Date parseStringToDate(String dateString) throws ParseException {
		return DATE_FORMATTER.parse(dateString);
	}

	public static Date parseUTCStringToDate(String dateString) throws ParseException {
		return DATE_FORMATTER_UTC.parse(dateString);
	}

	public static String parseLongUTCDateToString(Date date) {
		return DATE_FORMATTER_UTC.format(date);
	}

	public static String parseDateToString(Date date) {
		return parseDateToString(date, null);
	}

	public static String parseDateToString(Date date, String timeZoneId) {
		// Only the exact id "UTC" selects UTC, so a 12:30 UTC date gives "12:30". Null or any
		// other id uses the device zone.
		if ("UTC".equals(timeZoneId)) {
			return DATE_FORMATTER_LABEL_UTC.format(date);
		} else {
			return DATE_FORMATTER_LABEL.format(date);
		}
	}
}
