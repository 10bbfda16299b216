/*
 * SAX callbacks that turn a forecast XML feed into a list of Forecast objects. startElement opens
 * a new Forecast on each vorhersage element and sets one of four flags for titel, intro, source or
 * text. characters appends text to the field whose flag is set, and endElement adds the current
 * Forecast to the list when its vorhersage closes. Call getForecastList after parsing has
 * finished.
 */
package de.galnetra.android;

import de.galnetra.android.data.Forecast;
import de.galnetra.android.data.Region;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ForecastHandler extends DefaultHandler {

    // ===========================================================
    // Fields
    // ===========================================================

    private ArrayList<Forecast> forecastList = new ArrayList<Forecast>();

    /**
     * The Forecast being filled. It stays null until the first vorhersage start tag, so any text
     * before that tag is dropped.
     */
    private Forecast            forecast;

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public ArrayList<Forecast> getForecastList() {

        return forecastList;
    }

    public void setForecastList(ArrayList<Forecast> forecastList) {

        this.forecastList = forecastList;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // SAX may split one element's text across several characters calls, so each field is
        // appended to rather than replaced.
        if (forecast != null) {
            if (startTitle) {
                if (forecast.getTitle() == null) {
                    forecast.setTitle(new String(ch, start, length));
                } else {
                    forecast.setTitle(forecast.getTitle() + new String(ch, start, length));
                }
            }
            if (startIntro) {
                if (forecast.getIntro() == null) {
                    forecast.setIntro(new String(ch, start, length));
                } else {
                    forecast.setIntro(forecast.getIntro() + new String(ch, start, length));
                }
            }
            if (startSource) {
                if (forecast.getSource() == null) {
                    forecast.setSource(new String(ch, start, length));
                } else {
                    forecast.setSource(forecast.getSource() + new String(ch, start, length));
                }
            }
            if (startText) {
                if (forecast.getText() == null) {
                    forecast.setText(new String(ch, start, length));
                } else {
                    forecast.setText(forecast.getText() + new String(ch, start, length));
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {

        // SAX fills the local name only when the parser is namespace-aware; otherwise the
        // qualified name holds it.
        name = name.isEmpty() ? qName : name;
        // The list receives the object startElement created and characters filled, not a copy of
        // it.
        if ("vorhersage".equals(name))
            forecastList.add(forecast);
    }

    /**
     * The flags are cleared only at the next start tag. Character data after a closing tag, such
     * as whitespace between the end of titel and the next element, is still appended to the
     * flagged field.
     */
    private boolean startTitle  = false;
    private boolean startIntro  = false;
    private boolean startSource = false;
    private boolean startText   = false;

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {

        // All flags are reset first, so at most one of them is set after each start tag.
        startTitle = false;
        startIntro = false;
        startSource = false;
        startText = false;

        name = name.isEmpty() ? qName : name;
        if ("vorhersage".equals(name)) {
            forecast = new Forecast();
            // Region gets the element's first and second attributes by position, so their order in
            // the feed decides which constructor argument each one fills. If there are fewer than
            // two attributes, getValue returns null for the missing ones.
            forecast.setRegion(new Region(atts.getValue(0), atts.getValue(1)));
        }
        if ("titel".equals(name)) {
            startTitle = true;
        }
        if ("source".equals(name)) {
            startSource = true;
        }
        if ("intro".equals(name)) {
            startIntro = true;
        }
        if ("text".equals(name)) {
            startText = true;
        }

    }
}
