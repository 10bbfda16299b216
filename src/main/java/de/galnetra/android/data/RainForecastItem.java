package de.galnetra.android.data;

import java.io.Serializable;

/**
 * One step of the rain forecast: values in mm/h, its colour as "#RRGGBB", its time as yyyyMMddHHmm digits.
 */
public class RainForecastItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private float averageValue;
	private float maxValue;
	private String cssColor;
	private long forecastDate;

	public float getAverageValue() {
		return averageValue;
	}

	public void setAverageValue(float averageValue) {
		this.averageValue = averageValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public String getCssColor() {
		return cssColor;
	}

	public void setCssColor(String cssColor) {
		this.cssColor = cssColor;
	}

	public long getForecastDate() {
		return forecastDate;
	}

	public void setForecastDate(long forecastDate) {
		this.forecastDate = forecastDate;
	}
}
