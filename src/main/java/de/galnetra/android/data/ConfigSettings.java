/*
 * Carries the app's tunable settings: radar and satellite animation sizing and timing, network
 * timeouts, URL templates for image and timestamp downloads, the hour range for satellite visuals,
 * and ad display. Each value sits in a plain field with a getter and setter, and the KEY_
 * constants name them as strings. getAppSetting turns a key into the matching value. It reads the
 * given instance or, when that instance is null, takes a default from Constants or a built-in
 * template, so a setting can be asked for before any settings object exists.
 */
package de.galnetra.android.data;

import de.galnetra.android.Constants;

public class ConfigSettings {
	/**
	 * Lookup keys for getAppSetting; each maps to one field below, and a key not listed here makes
	 * that method return null.
	 */
	public static final String KEY_CACHE_TIME = "cache-time";
	public static final String KEY_CONN_TIMEOUT = "connection-timeout";
	public static final String KEY_SOCKET_TIMEOUT = "socket-timeout";
	public static final String KEY_SKIP_COUNT = "skipcount";
	public static final String KEY_ANIMATION_FRAME_DURATION = "animation-frame-duration";
	public static final String KEY_ANIMATION_LAST_FRAME_DURATION = "animation-last-frame-duration";
	public static final String KEY_ANIMATION_SIZE = "animation-size";
	public static final String KEY_URL_RADAR = "url-radar";
	public static final String KEY_URL_RADAR_MAPS = "url-radar-maps";
	public static final String KEY_URL_SATELLITE = "url-satellite";
	public static final String KEY_URL_LAST_TIME = "url-last-time";
	public static final String KEY_SATVIS_HOUR_START = "sat-visual-hour-start";
	public static final String KEY_SATVIS_HOUR_END = "sat-visual-hour-end";
	public static final String KEY_SHOW_ADS = "show-ads";
	public static final String KEY_ADMOB_ID = "admob-publisher-id";
	
	/**
	 * Fields start at Java defaults (0, null, false). Real defaults come only from getAppSetting
	 * with a null instance, so a constructed but unfilled instance reports zeros and nulls.
	 */
	private int animationSize;
	private int skipCount;
	private int animationFrameDuration;
	private int animationLastFrameDuration;
	private int connectionTimeout;
	private int socketTimeout;
	private String urlRadar;
	private String urlRadarMaps;
	private String urlSatellite;
	private int cacheTime;
	private int satVisualHourStart;
	private int satVisualHourEnd;
	private boolean adsVisible;
	private String adMobPublisherId;
	private String urlLastTime;
	
	public ConfigSettings() {
		super();
	}

	/**
	 * Anzahl Radarbilder zur Animation
	 */
	public int getAnimationSize() {
		return animationSize;
	}
	public void setAnimationSize(int animationSize) {
		this.animationSize = animationSize;
	}
	
	/**
	 * Anzahl Bilder zum überspringen zwischen Animationsbildern
	 */
	public int getSkipCount() {
		return skipCount;
	}
	public void setSkipCount(int skipCount) {
		this.skipCount = skipCount;
	}
	
	/**
	 * Anzahl millisekunden pro Animationsbild
	 */
	public int getAnimationFrameDuration() {
		return animationFrameDuration;
	}
	public void setAnimationFrameDuration(int animationFrameDuration) {
		this.animationFrameDuration = animationFrameDuration;
	}
	
	/**
	 * Duration for the last animation frame, read under its own key apart from
	 * animationFrameDuration.
	 */
	public int getAnimationLastFrameDuration() {
		return animationLastFrameDuration;
	}
	public void setAnimationLastFrameDuration(int animationLastFrameDuration) {
		this.animationLastFrameDuration = animationLastFrameDuration;
	}
	
	/**
	 * Timeout Verbindungsaufbau
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	/**
	 * Leerlauf Timeout Socket
	 */
	public int getSocketTimeout() {
		return socketTimeout;
	}
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
	
	/**
	 * String-Template Radar
	 */
	public String getUrlRadar() {
		return urlRadar;
	}
	public void setUrlRadar(String urlRadar) {
		this.urlRadar = urlRadar;
	}
	
	/**
	 * String-Template Radar GoogleMaps
	 */
	public void setUrlRadarMaps(String urlRadarMaps) {
		this.urlRadarMaps = urlRadarMaps;
	}
	public String getUrlRadarMaps() {
		return urlRadarMaps;
	}
	
	/**
	 * String-Template Satellit
	 */
	public String getUrlSatellite() {
		return urlSatellite;
	}
	public void setUrlSatellite(String urlSatellite) {
		this.urlSatellite = urlSatellite;
	}
	
	public int getCacheTime() {
		return cacheTime;
	}
	public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}
	/**
	 * Start and end hours for satellite visuals; without an instance they default to
	 * Constants.SAT_VISUAL_HOUR_START and SAT_VISUAL_HOUR_END.
	 */
	public int getSatVisualHourStart() {
		return satVisualHourStart;
	}
	public void setSatVisualHourStart(int satVisualHourStart) {
		this.satVisualHourStart = satVisualHourStart;
	}
	
	public int getSatVisualHourEnd() {
		return satVisualHourEnd;
	}
	public void setSatVisualHourEnd(int satVisualHourEnd) {
		this.satVisualHourEnd = satVisualHourEnd;
	}

	public boolean isAdsVisible() {
		return adsVisible;
	}
	public void setAdsVisible(boolean adsVisible) {
		this.adsVisible = adsVisible;
	}

	public String getAdMobPublisherId() {
		return adMobPublisherId;
	}
	public void setAdMobPublisherId(String adMobPublisherId) {
		this.adMobPublisherId = adMobPublisherId;
	}
	
	/**
	 * Returns the setting for key, boxed: int fields come back as Integer, the ads flag as
	 * Boolean, URLs and the ad ID as String. The null check is made per key, so a non-null
	 * instance always wins even when its field is 0 or null. The constant's equals does the
	 * comparison, so a null or unknown key falls through to null rather than throwing. Example:
	 * getAppSetting(null, "skipcount") gives Constants.ANIMATION_SKIPCOUNT, while an instance
	 * whose skipCount is 3 gives 3.
	 */
	public static Object getAppSetting(ConfigSettings settings, String key) {
		if(KEY_ANIMATION_SIZE.equals(key)) {
			return settings == null ? Constants.ANIMATION_SIZE : settings.getAnimationSize();
		}else if(KEY_SKIP_COUNT.equals(key)) {
			return settings == null ? Constants.ANIMATION_SKIPCOUNT : settings.getSkipCount();
		}else if(KEY_CACHE_TIME.equals(key)) {
			return settings == null ? Constants.CACHE_TIME_RADAR : settings.getCacheTime();
		}else if(KEY_ANIMATION_FRAME_DURATION.equals(key)) {
			return settings == null ? Constants.ANIMATION_FRAME_DURATION : settings.getAnimationFrameDuration();
		}else if(KEY_ANIMATION_LAST_FRAME_DURATION.equals(key)) {
			return settings == null ? Constants.ANIMATION_LASTFRAME_DURATION : settings.getAnimationLastFrameDuration();
		}else if(KEY_CONN_TIMEOUT.equals(key)) {
			return settings == null ? Constants.CONNECTION_TIMEOUT : settings.getConnectionTimeout();
		}else if(KEY_SOCKET_TIMEOUT.equals(key)) {
			return settings == null ? Constants.SOCKET_TIMEOUT : settings.getSocketTimeout();
		}else if(KEY_URL_RADAR.equals(key)) {
			// The default URL templates carry format placeholders (%d, %s) that a caller fills in
			// order, so a template supplied through the instance needs the same placeholders in
			// the same order.
			return settings == null ? "https://mobi.rainmaps.example/Image/?hist=15&teller=%d&w=%d&h=%d&regio=%s" : settings.getUrlRadar();				
		}else if(KEY_URL_RADAR_MAPS.equals(key)) {
			return settings == null ? "https://mobi.rainmaps.example/Image/30?hist=15&teller=%d&w=%d&h=%d&slice=%d&slicecount=%d&ext=png" : settings.getUrlRadarMaps();	
		}else if(KEY_URL_SATELLITE.equals(key)) {
			return settings == null ? "https://satmaps.example/Image/%s/%s/%s?hist=15&teller=%d&w=%d&h=%d" : settings.getUrlSatellite();
		}else if(KEY_URL_LAST_TIME.equals(key)) {
			// Unlike the templates above, this default has no placeholders.
			return settings == null ? "https://www.rainmaps.example/imagesrender/last.txt" : settings.getUrlLastTime();			
		}else if(KEY_SATVIS_HOUR_START.equals(key)) {
			return settings == null ? Constants.SAT_VISUAL_HOUR_START : settings.getSatVisualHourStart();			
		}else if(KEY_SATVIS_HOUR_END.equals(key)) {
			return settings == null ? Constants.SAT_VISUAL_HOUR_END : settings.getSatVisualHourEnd();		
		}else if(KEY_SHOW_ADS.equals(key)) {
			return settings == null ? true : settings.isAdsVisible();		
		}else if(KEY_ADMOB_ID.equals(key)) {
			return settings == null ? "YOUR_ADMOB_AD_UNIT_ID" : settings.getAdMobPublisherId();
		}
		
		// Reached only for keys matching none of the constants; a caller that unboxes this into a
		// primitive gets a NullPointerException.
		return null;
	}

	public String getUrlLastTime() {
		return urlLastTime;
	}

	public void setUrlLastTime(String urlLastTime) {
		this.urlLastTime = urlLastTime;
	}
}
