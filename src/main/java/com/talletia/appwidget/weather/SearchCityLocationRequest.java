/*
 * Looks up a city name over HTTP and parses the XML reply into two parallel lists, the city states
 * and their location keys, which are kept as fields for the getters. Call setReqCity, then
 * startParseXml, which blocks on network I/O, then read the getters. The first request sends the
 * URL-encoded city plus a language id taken from the default locale. If that yields no states, a
 * second request sends the raw city without a language id and reuses the same reader and handler.
 */
package com.talletia.appwidget.weather;

import android.util.Log;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 对输入的城市进行查询，解析返回的城市状态和locationKey列表
 */
public class SearchCityLocationRequest {
	
	/**
	 * A code's position in this table, plus one, is the langid that gets sent. The first match
	 * wins, so a code listed twice always maps to its earlier index.
	 */
	private final static String[] LANGAGE_TABLE ={		    	                               
	        "en"/*0*/,"es"/*1*/,"fr"/*2*/,"da"/*3*/,"pt"/*4*/,
	        "nl"/*5*/,"nb"/*6*/,"it"/*7*/,"de"/*8*/,"sv"/*9*/,
	        "fi"/*10*/,"hk"/*11*/,"si"/*12*/,"tw"/*13*/,"ar"/*14*/,
	        "es"/*15*/,"sk"/*16*/,"ro"/*17*/,"cs"/*18*/,"hu"/*19*/,
	        "pl"/*20*/,"ca"/*21*/,"pt"/*22*/,"hi"/*23*/,"ru"/*24*/,
	        "ar"/*25*/,"el"/*26*/,"en"/*27*/,"ja"/*28*/,"ko"/*29*/,       
	        "tr"/*30*/,"fr"/*31*/,"iw"/*32*/,"sl"/*33*/,"uk"/*34*/,
	        "in"/*35*/,"bg"/*36*/,"et"/*37*/,"hr"/*38*/,"kk"/*39*/,
	        "lt"/*40*/,"lv"/*41*/,"mk"/*42*/,"ms"/*43*/,"ph"/*44*/,
	        "sr"/*45*/,"th"/*46*/,"vi"/*47*/	
	};
	
	private String mReqFirst = "http://ztedesktopwidget.accu-weather.com/widget/ztedesktopwidget/city-find.asp?location=";
		
	private String mCurCity = null;
	
	private String mCityLocation = null;
	
	private ArrayList<String> cityState = new ArrayList<String>();
	
	private ArrayList<String> cityLocation = new ArrayList<String>();
	
	public SearchCityLocationRequest(){
		mCurCity = "";
	}
	
	public void setReqCity(String reqCity){
		mCurCity = reqCity;
	}
	
	public void startParseXml(){
		String strUrl = getUrlWithLanguage();
		URL url;
		try{
			url = new URL(strUrl);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlreader = parser.getXMLReader();
			// do not resolve external entities from the downloaded document
			xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SearchCityLocationHandler handler = new SearchCityLocationHandler();
			xmlreader.setContentHandler(handler);
			
			InputStreamReader isr = new InputStreamReader(url.openStream());
			try {
				InputSource is = new InputSource(isr);
				xmlreader.parse(is);
			} finally {
				isr.close();
			}
			cityState = handler.getCurrentCityState();
			cityLocation = handler.getCurrentCityLocation();
			
			// The retry only replaces spaces with '+', so any other characters in the city go
			// unescaped.
			if(cityState.size()==0){//获取状态失败
				strUrl = (mReqFirst + mCurCity).replace(' ', '+');
				URL url1 = new URL(strUrl);
				InputStreamReader isr1 = new InputStreamReader(url1.openStream());
				try {
					InputSource is1 = new InputSource(isr1);
					xmlreader.parse(is1);
				} finally {
					isr1.close();
				}
				cityState = handler.getCurrentCityState();
				cityLocation = handler.getCurrentCityLocation();
			}
		}catch(Exception e){
			mCityLocation = null;
			e.printStackTrace();
		}
	}
	/**
	 * 返回城市的状态
	 */
	public ArrayList<String> getCurrentCityState(){
		
		return cityState ;
	}
	
	/**
	 * 返回城市的locationKey
	 */
	public ArrayList<String> getCurrentCityLocation(){
		
		return cityLocation ;
	}
	
	private String getUrlWithLanguage(){
		String encodeCity = cityFormat(mCurCity);
		String strUrl = (mReqFirst + encodeCity).replace(' ', '+');
		int languageId = getLocaleLanguageId();
		
		return strUrl + "&langid=" + languageId;
	}
	
	/**
	 * For example, a French default locale gives "fr" at index 2 and so langid 3. A language not
	 * in the table leaves id at 0, which gives langid 1, the same as English.
	 */
	private int getLocaleLanguageId(){
		int id = 0;
		int num = LANGAGE_TABLE.length;
		String langage = getLocaleLanguage();
		//find the index in langage table
		for(int i=0;i<num;i++){
			if(LANGAGE_TABLE[i].equalsIgnoreCase(langage)){
				id = i;
				break;
			}
		}
		id ++;
		
		return id;
	}
	
	private String getLocaleLanguage(){
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * URLEncoder turns spaces into '+' and escapes the other characters; if encoding fails, the
	 * city is returned unchanged.
	 */
	private String cityFormat(String city){
		try {
			city = URLEncoder.encode(city, "UTF-8");
		} catch (Exception e) {
			Log.e("zy", "encoding transferred error!");

		}
		return city;
	}

}
