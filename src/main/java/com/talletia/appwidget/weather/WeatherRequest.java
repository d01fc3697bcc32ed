/*
 * Downloads weather XML for one city over HTTP and parses it with a SAX reader driven by
 * WeatherHandler, keeping the result the handler produced. Callers set the city fragment and, if
 * they need to, the metric suffix, then call startParseXml, which blocks on network I/O, and then
 * read getWeatherInfo. After any failure the result is null.
 */
package com.talletia.appwidget.weather;

import android.util.Log;

import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class WeatherRequest {
	private String mReqFirst = "http://ztedesktopwidget.accu-weather.com/widget/ztedesktopwidget/weather-data.asp?";
	private String mCurCity = null;
	private String metric = "&metric=1";
	private WeatherInfo weatherInfo;

	public WeatherRequest() {
		super();
		mCurCity = "";
	}

	public void setReqCity(String reqCity) {
		mCurCity = reqCity;
	}

	public void setMetric(String reqMetric) {
		metric = reqMetric;
	}

	public void startParseXml() {
		// The parts are joined with no encoding, so the city string must already be a well-formed
		// query fragment. The default suffix adds "&metric=1".
		String strUrl = mReqFirst + mCurCity + metric;
		try {
			URL url = new URL(strUrl);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// WeatherHandler matches tags on localName, which needs namespace processing.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();

			XMLReader xmlreader = parser.getXMLReader();
			// Do not resolve external entities from the downloaded document
			try {
				xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			WeatherHandler handler = new WeatherHandler();
			xmlreader.setContentHandler(handler);

			InputStreamReader reader = new InputStreamReader(url.openStream());
			try {
				InputSource inputSource = new InputSource(reader);
				xmlreader.parse(inputSource);
			} finally {
				// Closes the stream in finally, so it is released even when parsing throws.
				reader.close();
			}

			weatherInfo = handler.getWeatherInfo();
		} catch (Exception e) {
			Log.i("zy", "startParseXml:thought an Exception");
			weatherInfo = null;
			e.printStackTrace();
		}
	}

	public WeatherInfo getWeatherInfo() {
		return this.weatherInfo;
	}

}
