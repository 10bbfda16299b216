package de.galnetra.android;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application state shared by all screens: the data of the alert that opened the app, and the
 * analytics trackers.
 */
public class GlobalState extends Application {

	private static final String ANALYTICS_PROPERTY_ID = "UA-XXXXXXXX-X";

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private Bundle alertDataBundle;

	public Bundle getAlertDataBundle() {
		return alertDataBundle;
	}

	public void setAlertDataBundle(Bundle alertDataBundle) {
		this.alertDataBundle = alertDataBundle;
	}

	/**
	 * The map zooms to an alert only once: afterwards the bundle no longer asks for a redirect.
	 */
	public void disableRedirectFromOnAlert() {
		if (alertDataBundle != null) {
			alertDataBundle.putBoolean(Constants.REDIRECT_ALERT, false);
		}
	}

	/**
	 * One tracker per name, made on first use.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
