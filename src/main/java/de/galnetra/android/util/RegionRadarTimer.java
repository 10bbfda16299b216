/*
 * Tracks the time of the last load in epoch milliseconds, starting at construction, and a
 * first-call flag that starts true until a caller clears it.
 */
package de.galnetra.android.util;

public class RegionRadarTimer {
	private long lastLoadTime = System.currentTimeMillis();
	private boolean firstTimeCall = true;

	public boolean isFirstTimeCall() {
		return firstTimeCall;
	}

	public void setFirstTimeCall(boolean firstTimeCall) {
		this.firstTimeCall = firstTimeCall;
	}

	public long getLastLoadTime() {
		return lastLoadTime;
	}

	public void setLastLoadTime(long lastLoadTime) {
		this.lastLoadTime = lastLoadTime;
	}
}
