/*
 * Collects each match of a SAX parse into two parallel lists, one entry in each per location
 * element. Index i of both lists always describes the same match. The getters return the lists
 * themselves, not copies.
 */
package com.talletia.appwidget.weather;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the feed's city-find answer, one <location city=".." state=".."
 * location="cityId:N"/> per match. The state list gets "city, state" and the location list the
 * location attribute, in document order. A second parse with the same handler adds to the same
 * lists.
 */
public class SearchCityLocationHandler extends DefaultHandler {
	private ArrayList<String> currentCityState = new ArrayList<String>();
	private ArrayList<String> currentCityLocation = new ArrayList<String>();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if ("location".equals(qName)) {
			// A missing city or state attribute gives null from getValue, which the concatenation
			// turns into the text null. No match is skipped, so both lists keep the same length.
			currentCityState.add(attributes.getValue("city") + ", " + attributes.getValue("state"));
			currentCityLocation.add(attributes.getValue("location"));
		}
	}

	public ArrayList<String> getCurrentCityState() {
		return currentCityState;
	}

	public ArrayList<String> getCurrentCityLocation() {
		return currentCityLocation;
	}
}
