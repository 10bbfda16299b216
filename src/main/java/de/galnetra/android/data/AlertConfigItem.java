/*
 * Mutable holder for one rain alert with no checks on its values. AlertFragment fills it from the
 * alert API's JSON, or with defaults for a new alert, and hands it to AlertDialogFragment. Fields
 * that nobody sets keep Java's defaults: 0, 0.0, false or null.
 */
package de.galnetra.android.data;

import java.util.ArrayList;

/**
 * A rain alert: where, when and how the user is told.
 */
public class AlertConfigItem {

	/**
	 * Stays 0 for an alert that AlertFragment.addAlert builds, since only parsed alerts get an id.
	 */
	private int id;
	/**
	 * The device's push registration id, which AlertFragment also hashes into the authcode.
	 */
	private String userName;
	private String location;
	private String country;
	/**
	 * Degrees, as taken from Location or from the JSON; for example 52.52 and 13.405.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Read from "alerttime"; a new alert starts at 15.
	 */
	private int alertTime;
	/**
	 * Holds an ordinal of Constants.AlertDurationActive, for example FOREVER.ordinal() for a new
	 * alert, not a length of time.
	 */
	private int duration;
	/**
	 * Holds an ordinal of Constants.AlertSendType.
	 */
	private int alertSendType;
	private int alertType;
	private int minutesFromNow;
	private double expectedRainInMmPerHour;
	private boolean alertSkipOvernight;
	private boolean active;
	/**
	 * Parsed from an int, where any non-zero value means true.
	 */
	private boolean playSound;
	/**
	 * Created with the object and never replaced; callers fill it through the getter.
	 */
	private ArrayList<RainForecastItem> rainForecastItems = new ArrayList<RainForecastItem>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getAlertTime() {
		return alertTime;
	}

	public void setAlertTime(int alertTime) {
		this.alertTime = alertTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getAlertSendType() {
		return alertSendType;
	}

	public void setAlertSendType(int alertSendType) {
		this.alertSendType = alertSendType;
	}

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public int getMinutesFromNow() {
		return minutesFromNow;
	}

	public void setMinutesFromNow(int minutesFromNow) {
		this.minutesFromNow = minutesFromNow;
	}

	public double getExpectedRainInMmPerHour() {
		return expectedRainInMmPerHour;
	}

	public void setExpectedRainInMmPerHour(double expectedRainInMmPerHour) {
		this.expectedRainInMmPerHour = expectedRainInMmPerHour;
	}

	public boolean isAlertSkipOvernight() {
		return alertSkipOvernight;
	}

	public void setAlertSkipOvernight(boolean alertSkipOvernight) {
		this.alertSkipOvernight = alertSkipOvernight;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isPlaySound() {
		return playSound;
	}

	public void setPlaySound(boolean playSound) {
		this.playSound = playSound;
	}

	/**
	 * Returns the field itself, so changes made by the caller show in this item.
	 */
	public ArrayList<RainForecastItem> getRainForecastItems() {
		return rainForecastItems;
	}
}
