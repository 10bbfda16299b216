package de.galnetra.android;

/**
 * Benennungen der Tracker.
 */
public enum TrackerName {
	APP_TRACKER // Tracker für die gesamte App.
}
