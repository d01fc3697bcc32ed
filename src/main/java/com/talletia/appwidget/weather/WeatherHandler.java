/*
 * Builds a single WeatherInfo from a weather XML feed through SAX callbacks. startElement clears
 * the text buffer and raises flags, characters collects text only while a wanted element is open,
 * and endElement passes that text to a setter chosen by element name and by whichever context flag
 * is set. Context comes from currentconditions and from day elements, whose number attribute 1 to
 * 5 selects today or one of four forecast slots. A day's flag is lowered only by its
 * lowtemperature element, so that element must come after the other fields of its day.
 */
package com.talletia.appwidget.weather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WeatherHandler extends DefaultHandler {
	/**
	 * Characters may arrive in several chunks, so they are appended here and read as one string in
	 * endElement.
	 */
	private StringBuffer currentValueBuffer = new StringBuffer();
	/**
	 * Gates both characters and endElement, and every endElement resets it.
	 */
	private boolean currentElement = false;
	/**
	 * Raised by day number 1 and lowered by that day's lowtemperature. While it is set, url,
	 * obsdate, daycode and the two temperatures go to today's fields.
	 */
	private boolean currentDay = false;
	/**
	 * Raised by currentconditions and lowered by the first weathericon read after it. A url goes
	 * to the condition link only while currentDay is not set, because the currentDay branches are
	 * tested first.
	 */
	private boolean currentIcon = false;
	
	/**
	 * ForcastDayN is raised by day number N+1 and lowered by that day's lowtemperature.
	 */
	private boolean ForcastDay1 = false;
	private boolean ForcastIcon1 = false;
	private boolean ForcastDay2 = false;
	private boolean ForcastIcon2 = false;
	private boolean ForcastDay3 = false;
	private boolean ForcastIcon3 = false;
	private boolean ForcastDay4 = false;
	private boolean ForcastIcon4 = false;
	
	/**
	 * Created with the handler and filled in place. startDocument resets neither this object nor
	 * the flags, so a second parse with the same handler writes into the same object.
	 */
	private WeatherInfo weatherInfo = new WeatherInfo();
	
    @Override
    public void startDocument() throws SAXException {
            super.startDocument();
    }
    
    @Override
    public void endDocument() throws SAXException {
            super.endDocument();
    }
    
    @Override
    public void startElement(String uri, String localName, String qName,
                    Attributes attributes) throws SAXException {
            // The buffer is cleared on every start tag, nested ones included, so a value holds
            // only the text after the innermost opening tag.
            currentValueBuffer.delete(0, currentValueBuffer.length());
            if (localName.equals("city") || localName.equals("cityId") || localName.equals("observationtime") || localName.equals("temperature") || localName.equals("weathericon")) {
            	currentElement = true;
            } else if (localName.equals("day")) {
            	// A day with no number, or a number outside 1 to 5, raises no flag, so only
            	// context-free elements inside it, such as humidity, are stored.
            	String curDay = attributes.getValue("number");
            	if ("1".equals(curDay)) {
            		currentDay = true;
            	} else if ("2".equals(curDay)) {
            		ForcastDay1 = true;
            	} else if ("3".equals(curDay)) {
            		ForcastDay2= true;
            	} else if ("4".equals(curDay)) {
            		ForcastDay3 = true;
            	} else if ("5".equals(curDay)) {
            		ForcastDay4 = true;
            	}
            } else if (localName.equals("lowtemperature") || localName.equals("hightemperature") 
            		|| localName.equals("weathertext") || localName.equals("daycode") || localName.equals("humidity")
            		|| localName.equals("windspeed") || localName.equals("visibility") || localName.equals("uvindex")
            		|| localName.equals("apparenttemp") || localName.equals("obsdate") || localName.equals("url")) {
            	currentElement = true;
            	// SAX gives attributes only at the start tag, so the UV value is taken here.
            	if (localName.equals("uvindex")) {
            		weatherInfo.setCurrentUV(attributes.getValue("index"));
            	}
            } else if (localName.equals("currentconditions")) {
            	currentIcon = true;
            }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName)
                    throws SAXException {
            super.endElement(uri, localName, qName);
            if (currentElement) {
                String currentValue = currentValueBuffer.toString();
                
                if (localName.equals("city")) {
                        weatherInfo.setCityName(currentValue);
                } else if (localName.equals("cityId")) {
                	weatherInfo.setCityId(currentValue);
                } else if(localName.equals("url") && currentDay) {
                	weatherInfo.setCurrentDetailUrl(currentValue);
                }else if(localName.equals("obsdate") && currentDay) {
                	weatherInfo.setCurrentDate(currentValue);
                }else if(localName.equals("daycode") && currentDay) {
                	weatherInfo.setCurrentWeek(currentValue);
                } else if (localName.equals("temperature")) {
                	weatherInfo.setCurrentTemp(currentValue);
                } else if (localName.equals("url") && currentIcon) {
                	weatherInfo.setCurrentConditionUrl(currentValue);
                } else if (localName.equals("weathertext") && currentIcon) {
                	weatherInfo.setCurrentConditionText(currentValue);
                } else if (localName.equals("weathericon") && currentIcon) {
                	// Integer.parseInt throws the unchecked NumberFormatException on empty or
                	// non-numeric text, which leaves endElement and stops the parse.
                	weatherInfo.setCurrentConditionImg(Integer.parseInt(currentValue));
                	// Lowering the flag here lets later weathericon elements reach the forecast
                	// branches.
                	currentIcon = false;
                } else if (localName.equals("humidity")) {
                	weatherInfo.setCurrentHumidity(currentValue);
                } else if (localName.equals("windspeed")) {
                	weatherInfo.setCurrentWindSpeed(currentValue);
                } else if (localName.equals("visibility")) {
                	weatherInfo.setCurrentVisibility(currentValue);
                } else if (localName.equals("uvindex")) {
                	// the UV index is read from its "index" attribute in startElement
                } else if (localName.equals("apparenttemp")) {
                	weatherInfo.setCurrentAppTemp(currentValue);
                } else if (localName.equals("lowtemperature") && currentDay) {
                	weatherInfo.setCurrentTempMin(currentValue);
                	// A hightemperature that comes after this in the same day is no longer stored.
                	currentDay = false;
                } else if (localName.equals("hightemperature") && currentDay) {
                	weatherInfo.setCurrentTempMax(currentValue);
                } else if (localName.equals("url") && ForcastDay1) {
                	weatherInfo.setForecastDetail1Url(currentValue);
                } else if (localName.equals("daycode") && ForcastDay1) {
                	weatherInfo.setForecastWeek1(currentValue);
                } else if (localName.equals("weathericon") &&  ForcastDay1) {
                	weatherInfo.setForecastCondition1(Integer.parseInt(currentValue));
                }else if (localName.equals("lowtemperature") && ForcastDay1) {
                	weatherInfo.setForecastTempMin1(currentValue);
                	ForcastDay1 = false;
                } else if (localName.equals("hightemperature") && ForcastDay1) {
                	weatherInfo.setForecastTempMax1(currentValue);
                } else if (localName.equals("url") && ForcastDay2) {
                	weatherInfo.setForecastDetail2Url(currentValue);
                } else if (localName.equals("daycode") && ForcastDay2) {
                	weatherInfo.setForecastWeek2(currentValue);
                } else if (localName.equals("weathericon") &&  ForcastDay2) {
                	weatherInfo.setForecastCondition2(Integer.parseInt(currentValue));
                }else if (localName.equals("lowtemperature") && ForcastDay2) {
                	weatherInfo.setForecastTempMin2(currentValue);
                	ForcastDay2 = false;
                } else if (localName.equals("hightemperature") && ForcastDay2) {
                	weatherInfo.setForecastTempMax2(currentValue);
                } else if (localName.equals("url") && ForcastDay3) {
                	weatherInfo.setForecastDetail3Url(currentValue);
                } else if (localName.equals("daycode") && ForcastDay3) {
                	weatherInfo.setForecastWeek3(currentValue);
                } else if (localName.equals("weathericon") &&  ForcastDay3) {
                	weatherInfo.setForecastCondition3(Integer.parseInt(currentValue));
                }else if (localName.equals("lowtemperature") && ForcastDay3) {
                	weatherInfo.setForecastTempMin3(currentValue);
                	ForcastDay3 = false;
                } else if (localName.equals("hightemperature") && ForcastDay3) {
                	weatherInfo.setForecastTempMax3(currentValue);
                } else if (localName.equals("url") && ForcastDay4) {
                	weatherInfo.setForecastDetail4Url(currentValue);
                } else if (localName.equals("daycode") && ForcastDay4) {
                	weatherInfo.setForecastWeek4(currentValue);
                } else if (localName.equals("weathericon") &&  ForcastDay4) {
                	weatherInfo.setForecastCondition4(Integer.parseInt(currentValue));
                }else if (localName.equals("lowtemperature") && ForcastDay4) {
                	weatherInfo.setForecastTempMin4(currentValue);
                	ForcastDay4 = false;
                } else if (localName.equals("hightemperature") && ForcastDay4) {
                	weatherInfo.setForecastTempMax4(currentValue);
                } 
            }
            // This runs after every end tag, so text between elements is not collected.
            currentElement = false;
    }
    
    @Override
    public void characters(char[] ch, int start, int length)
                    throws SAXException {
            if (currentElement) {
                    currentValueBuffer.append(ch, start, length);
            }
    }
    
    /**
     * Returns the same object the handler fills, so it should be read once the parse has ended.
     */
    public WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

}
