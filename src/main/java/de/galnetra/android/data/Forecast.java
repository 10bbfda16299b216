/*
 * Holds one text forecast for a Region: title, intro, body text and source.
 */
package de.galnetra.android.data;

public class Forecast{
	private String title;
	private String intro;
	private String text;
	private String source;
	private Region region;
	
	public String getTitle() {
		// String getters trim surrounding whitespace on read while setters store the value
		// untouched; a null field is returned as null instead of throwing.
		return title==null ? this.title : this.title.trim();
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getIntro() {
		return intro==null ? this.intro : this.intro.trim();
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getText() {
		return text==null ? this.text : this.text.trim();
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getSource() {
		return source==null ? this.source : this.source.trim();
	}
	public void setSource(String source) {
		this.source = source;
	}
	public Region getRegion() {
		return region;
	}
	public void setRegion(Region region) {
		this.region = region;
	}
}
