/*
 * Records one lightning strike with its position, a hit count and a time given only as hours and
 * minutes in UTC; getUtcTime places that time on the most recent matching day.
 */
package de.galnetra.android.data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LightningStrike {

	/**
	 * Set to UTC in the static block so formatted output matches the UTC calendar built in
	 * getUtcTime.
	 */
	private static DateFormat DATE_FORMATTER_UTC = new SimpleDateFormat("yyyyMMdd HH:mm");
	
	static{
		DATE_FORMATTER_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private String utcTimeAsString;
	private Date utcTime;
	private double latitude;
	private double longitude;
	private int hits;
	
	public LightningStrike(){		
	}
	
	public LightningStrike(String sTime, double latitude, double longitude){
		this.utcTimeAsString = sTime;
		this.latitude = latitude;
		this.longitude = longitude;
		this.hits = 1;
	}

	public String getUtcTimeAsString() {
		return utcTimeAsString;
	}
	public void setUtcTimeAsString(String utcTimeAsString) {
		this.utcTimeAsString = utcTimeAsString;
	}
	
	/**
	 * Reads utcTimeAsString as HHmm on today's UTC date, keeping the current seconds and
	 * milliseconds; a result later than now is moved back one day. Example: at 00:10 UTC the
	 * string 2350 first gives today 23:50, which lies ahead, so yesterday 23:50 is returned. The
	 * string needs at least four digits.
	 */
	public Date getUtcTime(){		
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(System.currentTimeMillis());
		
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(utcTimeAsString.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(utcTimeAsString.substring(2, 4)));
		
		if(c.getTime().compareTo(new Date()) > 0){
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		return c.getTime();
	}
	
	public String getLongUtcTimeAsString() {
		return DATE_FORMATTER_UTC.format(this.getUtcTime());
	}
	
	public void setUtcTime(Date utcTime) {
		this.utcTime = utcTime;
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
	public int getHits() {
		return hits;
	}
	public void setHits(int hits) {
		this.hits = hits;
	}
}
