/*
 * Holds one parsed weather report as mutable values: the city, current conditions, today's range,
 * four forecast days and links to detail pages. WeatherHandler fills one instance through the
 * setters while parsing, and callers read it back through the getters. Each accessor reads or
 * writes exactly one field, with no validation or conversion, so any string the parser stored, an
 * empty one included, comes back unchanged.
 */
package com.talletia.appwidget.weather;

/**
 * Temperatures, humidity, wind and similar readings stay as feed text. Only the condition codes
 * are ints, and the handler parses them with Integer.parseInt.
 */
public class WeatherInfo {
	/**
	 * getCityName returns "Unknown" when no city element was parsed, and setCityName overwrites it
	 * with any value, null included.
	 */
	private String cityName = "Unknown";
	/**
	 * WeatherHandler never writes this field, so it stays 0 until setReportTime is called.
	 */
	private long reportTime = 0;
	/**
	 * Set from the weathericon inside currentconditions. It stays 0 when none was read, which
	 * looks the same as a parsed code of 0.
	 */
	private int currentConditionImg = 0;
	/**
	 * String fields with no initializer stay null until their setter runs, so an element missing
	 * from the feed gives null, not an empty string.
	 */
	private String currentConditionText;
	
	private String currentTemp;
	/**
	 * Today's min and max come from the lowtemperature and hightemperature elements of day number
	 * 1.
	 */
	private String currentTempMin;
	private String currentTempMax;
	
	/**
	 * Forecast slots 1 to 4 hold feed days 2 to 5. For example, the day with number 3 fills
	 * forecastCondition2, forecastWeek2, forecastTempMin2 and forecastTempMax2.
	 */
	private int forecastCondition1 = 0;
	private String forecastWeek1;
	private String forecastTempMin1;
	private String forecastTempMax1;
	
	private int forecastCondition2 = 0;
	private String forecastWeek2;
	private String forecastTempMin2;
	private String forecastTempMax2;
	
	private int forecastCondition3 = 0;
	private String forecastWeek3;
	private String forecastTempMin3;
	private String forecastTempMax3;
	
	private int forecastCondition4 = 0;
	private String forecastWeek4;
	private String forecastTempMin4;
	private String forecastTempMax4;
	
	/**
	 * The handler stores these readings wherever their elements appear, so a later occurrence
	 * replaces an earlier one.
	 */
	private String currentAppTemp;
	private String currentWindSpeed;
	private String currentVisibility;
	private String currentHumidity;
	/**
	 * Taken from the index attribute of uvindex, not from its text.
	 */
	private String currentUV;
	
	/**
	 * The date and weekday text of day 1, taken from obsdate and daycode.
	 */
	private String currentDate;
	private String currentWeek;
	/**
	 * Filled from a url inside currentconditions, while currentDetailUrl and the four forecast
	 * links come from the url inside the matching day block.
	 */
	private String currentConditionUrl;
	private String currentDetailUrl;
	private String forecastDetail1Url;
	private String forecastDetail2Url;
	private String forecastDetail3Url;
	private String forecastDetail4Url;
	private String cityId;
	
	
	
	public String  getCityName(){
		return cityName;
	}
	
	public void setCityName(String cityname){
		cityName = cityname;
	}
	
	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public long getReportTime(){
		return reportTime;
	}
	
	/**
	 * Any long is accepted, with no check of range or unit.
	 */
	public void setReportTime(long time){
		reportTime = time;
	}
	
	public int getCurrentConditionImg() {
		return currentConditionImg;
	}

	/**
	 * Stored as given, with no check against a known set of codes.
	 */
	public void setCurrentConditionImg(int imgid) {
		this.currentConditionImg = imgid;
	}

	public String getCurrentConditionText() {
		return currentConditionText;
	}

	public void setCurrentConditionText(String currentConditionText) {
		this.currentConditionText = currentConditionText;
	}

	public String getCurrentTemp() {
		return currentTemp;
	}

	public void setCurrentTemp(String currentTemp) {
		this.currentTemp = currentTemp;
	}

	public String getCurrentTempMin() {
		return currentTempMin;
	}

	public void setCurrentTempMin(String currentTempMin) {
		this.currentTempMin = currentTempMin;
	}

	public String getCurrentTempMax() {
		return currentTempMax;
	}

	public void setCurrentTempMax(String currentTempMax) {
		this.currentTempMax = currentTempMax;
	}

	public int getForecastCondition1() {
		return forecastCondition1;
	}

	public void setForecastCondition1(int forecastCondition1) {
		this.forecastCondition1 = forecastCondition1;
	}

	public String getForecastWeek1() {
		return forecastWeek1;
	}

	public void setForecastWeek1(String forecastWeek1) {
		this.forecastWeek1 = forecastWeek1;
	}

	public String getForecastTempMin1() {
		return forecastTempMin1;
	}

	public void setForecastTempMin1(String forecastTempMin1) {
		this.forecastTempMin1 = forecastTempMin1;
	}

	public String getForecastTempMax1() {
		return forecastTempMax1;
	}

	public void setForecastTempMax1(String forecastTempMax1) {
		this.forecastTempMax1 = forecastTempMax1;
	}

	public int getForecastCondition2() {
		return forecastCondition2;
	}

	public void setForecastCondition2(int forecastCondition2) {
		this.forecastCondition2 = forecastCondition2;
	}

	public String getForecastWeek2() {
		return forecastWeek2;
	}

	public void setForecastWeek2(String forecastWeek2) {
		this.forecastWeek2 = forecastWeek2;
	}

	public String getForecastTempMin2() {
		return forecastTempMin2;
	}

	public void setForecastTempMin2(String forecastTempMin2) {
		this.forecastTempMin2 = forecastTempMin2;
	}

	public String getForecastTempMax2() {
		return forecastTempMax2;
	}

	public void setForecastTempMax2(String forecastTempMax2) {
		this.forecastTempMax2 = forecastTempMax2;
	}

	public int getForecastCondition3() {
		return forecastCondition3;
	}

	public void setForecastCondition3(int forecastCondition3) {
		this.forecastCondition3 = forecastCondition3;
	}

	public String getForecastWeek3() {
		return forecastWeek3;
	}

	public void setForecastWeek3(String forecastWeek3) {
		this.forecastWeek3 = forecastWeek3;
	}

	public String getForecastTempMin3() {
		return forecastTempMin3;
	}

	public void setForecastTempMin3(String forecastTempMin3) {
		this.forecastTempMin3 = forecastTempMin3;
	}

	public String getForecastTempMax3() {
		return forecastTempMax3;
	}

	public void setForecastTempMax3(String forecastTempMax3) {
		this.forecastTempMax3 = forecastTempMax3;
	}

	public int getForecastCondition4() {
		return forecastCondition4;
	}

	public void setForecastCondition4(int forecastCondition4) {
		this.forecastCondition4 = forecastCondition4;
	}

	public String getForecastWeek4() {
		return forecastWeek4;
	}

	public void setForecastWeek4(String forecastWeek4) {
		this.forecastWeek4 = forecastWeek4;
	}

	public String getForecastTempMin4() {
		return forecastTempMin4;
	}

	public void setForecastTempMin4(String forecastTempMin4) {
		this.forecastTempMin4 = forecastTempMin4;
	}

	public String getForecastTempMax4() {
		return forecastTempMax4;
	}

	public void setForecastTempMax4(String forecastTempMax4) {
		this.forecastTempMax4 = forecastTempMax4;
	}

	public String getCurrentAppTemp() {
		return currentAppTemp;
	}

	public void setCurrentAppTemp(String currentAppTemp) {
		this.currentAppTemp = currentAppTemp;
	}

	public String getCurrentWindSpeed() {
		return currentWindSpeed;
	}

	public void setCurrentWindSpeed(String currentWindSpeed) {
		this.currentWindSpeed = currentWindSpeed;
	}

	public String getCurrentVisibility() {
		return currentVisibility;
	}

	public void setCurrentVisibility(String currentVisibility) {
		this.currentVisibility = currentVisibility;
	}

	public String getCurrentHumidity() {
		return currentHumidity;
	}

	public void setCurrentHumidity(String currentHumidity) {
		this.currentHumidity = currentHumidity;
	}

	public String getCurrentUV() {
		return currentUV;
	}

	public void setCurrentUV(String currentUV) {
		this.currentUV = currentUV;
	}

	public String getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}

	public String getCurrentWeek() {
		return currentWeek;
	}

	public void setCurrentWeek(String currentWeek) {
		this.currentWeek = currentWeek;
	}

	public String getCurrentConditionUrl() {
		return currentConditionUrl;
	}

	/**
	 * Despite the parameter name, this sets the condition link, not the one returned by
	 * getCurrentDetailUrl.
	 */
	public void setCurrentConditionUrl(String currentUrl) {
		this.currentConditionUrl = currentUrl;
	}

	public String getCurrentDetailUrl() {
		return currentDetailUrl;
	}

	public void setCurrentDetailUrl(String detailUrl) {
		this.currentDetailUrl = detailUrl;
	}

	public String getForecastDetail1Url() {
		return forecastDetail1Url;
	}

	public void setForecastDetail1Url(String detail1Url) {
		this.forecastDetail1Url = detail1Url;
	}

	public String getForecastDetail2Url() {
		return forecastDetail2Url;
	}

	public void setForecastDetail2Url(String detail2Url) {
		this.forecastDetail2Url = detail2Url;
	}

	public String getForecastDetail3Url() {
		return forecastDetail3Url;
	}

	public void setForecastDetail3Url(String detail3Url) {
		this.forecastDetail3Url = detail3Url;
	}

	public String getForecastDetail4Url() {
		return forecastDetail4Url;
	}

	/**
	 * Filled only from a url met after the day with number 5 starts and before its lowtemperature
	 * ends.
	 */
	public void setForecastDetail4Url(String detail4Url) {
		this.forecastDetail4Url = detail4Url;
	}

}
