/*
 * Shows stored weather for several cities as pages and lets the user share the current page's
 * forecast as plain text. onCreate wires the three toolbar buttons and calls init, which runs an
 * async query against the weather provider and registers a content observer and a date/time
 * receiver that both re-run that query. Each query result is turned, row by row, into a share text
 * and five detail URLs held in two parallel lists. The cursor is then handed to the adapter that
 * weatherManager pages through, and the toolbar state is refreshed from the current page.
 */
package com.talletia.appwidget.weather;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class WeatherActivity extends Activity{
	
	/**
	 * Guards the one-time setup in init so the query handler, observer and receiver are created
	 * only once.
	 */
	private boolean firstStart = true;
	private boolean mRegisterObserver = false;
	/**
	 * Created lazily in init; every query goes through it, so results arrive in onQueryComplete.
	 */
	protected QueryHandler mQueryHandler;
	/**
	 * Share text of the page shown when updateView or weatherShare last ran; empty when that page
	 * has no entry.
	 */
	private String weatherInfoSMS = "";
	
	private boolean dataChanged = false;
	private WeatherManager weatherManager;
	
	private float mPreviousX = 0;
	private float mPreviousY = 0;
	private long mPreviousTime = 0;
	
	/**
	 * One share string per provider row, in cursor order, so the entry for page n is at index n.
	 */
	private ArrayList<String> weatherInfoArray;
	/**
	 * Five detail URLs per provider row (current, then four forecasts), so page n's URLs sit at
	 * indices 5n to 5n+4.
	 */
	private ArrayList<String> weatherUriArray;
	
	private WeatherAdapter mAdapter;
	private SharedPreferences sharedPreference;
	
	private TextView weatherCityManager;
	private TextView weatherShare;
	private TextView weatherSetting;
	private PageIndicator weatherIndicator;
	private String tempUnit = "";
	private ArrayList<String> dateArray;
	private String[] weekArray;
	private String[] weatherState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_home);
		weatherManager = (WeatherManager) findViewById(R.id.city_container);
		weatherIndicator = (PageIndicator) findViewById(R.id.weather_indicator);
		weatherCityManager = (TextView) findViewById(R.id.cityManager);
		weatherShare = (TextView) findViewById(R.id.share);
		weatherSetting = (TextView) findViewById(R.id.weatherSettings);
		weatherCityManager.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				cityManager();
			}
		});
		weatherShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				weatherShare();
			}
		});
		weatherSetting.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				weatherSettings();
			}
		});
		// Width and share button are passed in before init, so they are set before the first query
		// result reaches weatherManager.
		weatherManager.setPhoneWidth(getPhoneWidth());
		weatherManager.setWeatherShare(weatherShare);
		init();
	}
	protected void init() {
		weekArray = getResources().getStringArray(R.array.week_strings);
		weatherState = getResources().getStringArray(R.array.weather_info_description);
		sharedPreference = getSharedPreferences("WeatherSetting",
				Context.MODE_PRIVATE);
        weatherInfoArray = new ArrayList<String>();
        weatherUriArray = new ArrayList<String>();
		if (firstStart) {
			firstStart = false;
			if (mQueryHandler == null) {
				mQueryHandler = new QueryHandler(getContentResolver());
			}
			query();
			getContentResolver().registerContentObserver(
					WeatherProvider.WeatherColumns.CONTENT_URI, true,
					mWeatherObserver);
			mRegisterObserver = true;
		    // Date and time changes re-run the query so the day labels built in saveWeatherInfo
		    // are recomputed.
		    datetimeFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
		    datetimeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		    registerReceiver(mDateTimeReceiver, datetimeFilter);
		    mRegisterReceiver = true;
		}
		else if(!mRegisterReceiver){
			registerReceiver(mDateTimeReceiver, datetimeFilter);
			mRegisterReceiver = true;
		}
	}
	
	private void query() {
		// Token, cookie, selection and sort order are unused; all rows and the fixed column set
		// are requested.
		mQueryHandler.startQuery(0, null,
				WeatherProvider.WeatherColumns.CONTENT_URI,
				WeatherProvider.WeatherColumns.WEATHER_QUERY_COLUMNS,
				null, null, null);
	}
	
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor mCursor) {
			// Both lists are rebuilt from scratch on every result so their indexes stay aligned
			// with cursor rows.
			weatherInfoArray.clear();
			weatherUriArray.clear();
			// Stays 0 when no row is flagged; if several are, the last flagged row wins, e.g.
			// flags on rows 1 and 3 give 3.
			int homeIndex = 0;
			synchronized (this) {
				if (mCursor != null && mCursor.getCount() > 0) {
					while (mCursor.moveToNext()) {
						// column 31 flags the home city
						if (mCursor.getInt(31) == 1) {
							homeIndex = mCursor.getPosition();
						}
						saveWeatherInfo(mCursor);
					}
				}
				if (mCursor != null) {
					// The loop leaves the cursor past its last row, so it is rewound before the
					// adapter reads it.
					mCursor.moveToFirst();
				}
				weatherManager.setDefaultCityScreen(homeIndex);
				setAdapter(mCursor);
				if (mCursor != null) {
					mCursor.close();
				}
				updateView();
			}
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			query();
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			query();
		}
	}
	
	/**
	 * The first result creates the adapter; later results only swap its cursor, keeping the same
	 * adapter on weatherManager.
	 */
	private void setAdapter(Cursor cursor) {
		if(mAdapter == null){
			mAdapter = new WeatherAdapter(this, cursor);
			weatherManager.setIndicator(weatherIndicator);
			weatherManager.setAdapter(mAdapter);
		}
		else { 
			weatherManager.setIndicator(weatherIndicator);
			mAdapter.changeCursor(cursor);
		}
	}
	
	/**
	 * Picks one of three toolbar states: no stored city list disables both buttons; a list but no
	 * share text for the current page enables only the city manager; otherwise both are enabled.
	 */
	private void updateView() {
		String allCitys = sharedPreference.getString("AllCityName", null);
		int screen = weatherManager.getCurrentScreen();
		if(weatherInfoArray.size() > screen){
			weatherInfoSMS =  weatherInfoArray.get(screen);
		}
		else {
			weatherInfoSMS = "";
		}
		if(allCitys == null){
			weatherCityManager.setEnabled(false);
			weatherCityManager.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_menu_edit_disable), null, null);
			weatherShare.setEnabled(false);
			weatherShare.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_menu_share_disable), null, null);
		} 
		else{
			if ("".equals(weatherInfoSMS)) {
				weatherCityManager.setEnabled(true);
				weatherCityManager.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_menu_edit_normal), null, null);
				weatherShare.setEnabled(false);
				weatherShare.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_menu_share_disable), null, null);
			}
			else{
				weatherCityManager.setEnabled(true);
				weatherCityManager.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_menu_edit_normal), null, null);
				weatherShare.setEnabled(true);
				weatherShare.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_menu_share_normal), null, null);
			}
		}
		weatherManager.setWeatherInfoArray(weatherInfoArray);
		weatherManager.setWeatherUriArray(weatherUriArray);
	}
	
	/**
	 * Reads one cursor row into a WeatherInfo, appends its five detail URLs and one share string,
	 * and sets tempUnit as a side effect.
	 */
	private void saveWeatherInfo(Cursor mCursor){
		final String shareToday = getString(R.string.weather_today);
		final String[] weatherUnit = getResources().getStringArray(R.array.temperature_unit_strings);
		final String windSpeed = getString(R.string.weather_wind_speed);
		final String uv = getString(R.string.weather_uv);
		final String[] uvIntensity = getResources().getStringArray(R.array.uv_strings);
		
		int defaultUnit = AlmostNexusSettingsHelper.getDefaultUnit(this);
		// A stored unit of 0 selects the first unit label and the "&metric=1" suffix; any other
		// value selects the second label and "&metric=0".
		int metric = sharedPreference.getInt("unit", defaultUnit);
		String unitStr;
		if(metric == 0){
			tempUnit = weatherUnit[0];
			unitStr = "&metric=1";
		}
		else {
			tempUnit = weatherUnit[1];
			unitStr = "&metric=0";
		}
		// cursor columns follow WEATHER_QUERY_COLUMNS
		WeatherInfo wInfo = new WeatherInfo();
		String cityId = mCursor.getString(2);
		String cityName = WeatherUtils.UsualLocationToCityName(this, cityId, mCursor.getString(1));
		wInfo.setCityName(cityName);
		wInfo.setCurrentConditionImg(mCursor.getInt(4));
		wInfo.setCurrentTemp(mCursor.getString(5));
		wInfo.setCurrentTempMin(mCursor.getString(15));
		wInfo.setCurrentTempMax(mCursor.getString(16));
		wInfo.setCurrentConditionText(mCursor.getString(17));
		wInfo.setForecastCondition1(mCursor.getInt(8));
		wInfo.setForecastTempMin1(mCursor.getString(9));
		wInfo.setForecastTempMax1(mCursor.getString(10));
		wInfo.setForecastCondition2(mCursor.getInt(12));
		wInfo.setForecastTempMin2(mCursor.getString(13));
		wInfo.setForecastTempMax2(mCursor.getString(14));
		wInfo.setForecastCondition3(mCursor.getInt(19));
		wInfo.setForecastTempMin3(mCursor.getString(20));
		wInfo.setForecastTempMax3(mCursor.getString(21));
		wInfo.setForecastCondition4(mCursor.getInt(23));
		wInfo.setForecastTempMin4(mCursor.getString(24));
		wInfo.setForecastTempMax4(mCursor.getString(25));
		wInfo.setReportTime(mCursor.getLong(3));
		wInfo.setCurrentDate(mCursor.getString(32));
		wInfo.setCurrentWeek(mCursor.getString(33));
		wInfo.setCurrentUV(mCursor.getString(30));
		wInfo.setCurrentVisibility(mCursor.getString(28));
		wInfo.setCurrentWindSpeed(mCursor.getString(27));
		wInfo.setCurrentHumidity(mCursor.getString(29));
		String currentDetailUrl = mCursor.getString(35);
		String forecastDetail1Url = mCursor.getString(36);
		String forecastDetail2Url = mCursor.getString(37);
		String forecastDetail3Url = mCursor.getString(38);
		String forecastDetail4Url = mCursor.getString(39);
		// The unit suffix is added only to non-empty URLs, so a missing detail link stays an empty
		// string in weatherUriArray.
		if(!"".equals(currentDetailUrl)){
			currentDetailUrl += unitStr;
		}
		if(!"".equals(forecastDetail1Url)){
			forecastDetail1Url += unitStr;
		}
		if(!"".equals(forecastDetail2Url)){
			forecastDetail2Url += unitStr;
		}
		if(!"".equals(forecastDetail3Url)){
			forecastDetail3Url += unitStr;
		}
		if(!"".equals(forecastDetail4Url)){
			forecastDetail4Url += unitStr;
		}
		weatherUriArray.add(currentDetailUrl);
		weatherUriArray.add(forecastDetail1Url);
		weatherUriArray.add(forecastDetail2Url);
		weatherUriArray.add(forecastDetail3Url);
		weatherUriArray.add(forecastDetail4Url);
		
		long startTime = WeatherUtils.getStartTime(System.currentTimeMillis());
		long observationTime = WeatherUtils.getObservationTime(wInfo.getCurrentDate());
		// The returned list is stored back into the field and indexed 1 to 4 below, so it must
		// hold at least five dates.
		dateArray = WeatherUtils.getObservationDate(dateArray, observationTime);
		int index = WeatherUtils.getWeekIndex(observationTime);
		// Weekday names wrap with modulo 7, so week_strings needs seven entries; with index 5, the
		// third forecast uses weekArray[(5+3)%7] = weekArray[1].
		wInfo.setForecastWeek1(dateArray.get(1)+" "+weekArray[(index + 1)%7]);
		wInfo.setForecastWeek2(dateArray.get(2)+" "+weekArray[(index + 2)%7]);
		wInfo.setForecastWeek3(dateArray.get(3)+" "+weekArray[(index + 3)%7]);
		wInfo.setForecastWeek4(dateArray.get(4)+" "+weekArray[(index + 4)%7]);
		
		// Whole days between the observation and the start time, positive when the observation is
		// older; integer division truncates, so 36 hours gives 1 day and the same time gives 0.
		int days = 0;
		if(observationTime < startTime){
			days = (int)((startTime - observationTime)/(1000*60*60*24));
		} 
		else if(observationTime > startTime){
			days = - (int)((observationTime - startTime)/(1000*60*60*24));
		}
		WeatherUtils.updateView(days, observationTime, wInfo, dateArray, weekArray);
		
		// Buckets the UV number into five labels: 0-2 to 0, 3-4 to 1, 5-6 to 2, 7-8 to 3, 9 and
		// above to 4; for example "6" gives 2. An empty UV string keeps index 0.
		int uvIdx = 0;
		String uvIndexInfo = wInfo.getCurrentUV();
		if(!"".equals(uvIndexInfo)){
			uvIdx = Integer.parseInt(uvIndexInfo);
		    if(uvIdx < 3){
		    	uvIdx = 0;
		    }
		    else if(uvIdx < 5){
		    	uvIdx = 1;
		    }
		    else if(uvIdx < 7){
		    	uvIdx = 2;
		    }
		    else if(uvIdx < 9){
		    	uvIdx = 3;
		    }
		    else {
		    	uvIdx = 4;
		    }
		}
		// Share text joins today's part and the first two forecasts, each included only when its
		// max temperature is non-empty, so a row with none of them yields an empty string and
		// disables sharing for that page.
		String smsTemp = "";
		if(!"".equals(wInfo.getCurrentTempMax())){
			smsTemp += wInfo.getCityName()+","+shareToday+","+weatherState[wInfo.getCurrentConditionImg()]+","+wInfo.getCurrentTempMax()+"-"+wInfo.getCurrentTempMin()+tempUnit+","+windSpeed+wInfo.getCurrentWindSpeed()+","+uv+uvIntensity[uvIdx]+". ";
		}
		if(!"".equals(wInfo.getForecastTempMax1())){
			smsTemp += wInfo.getForecastWeek1()+","+weatherState[wInfo.getForecastCondition1()]+","+wInfo.getForecastTempMax1()+"-"+wInfo.getForecastTempMin1()+tempUnit+". ";
		}
		if(!"".equals(wInfo.getForecastTempMax2())){
			smsTemp += wInfo.getForecastWeek2()+","+weatherState[wInfo.getForecastCondition2()]+","+wInfo.getForecastTempMax2()+"-"+wInfo.getForecastTempMin2()+tempUnit+". ";
		}
		weatherInfoArray.add(smsTemp);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags prevent unregistering something never registered or already removed, which
		// unregisterReceiver rejects with an exception.
		if (mWeatherObserver != null && mRegisterObserver) {
			getContentResolver().unregisterContentObserver(mWeatherObserver);
			mRegisterObserver = false;
		}
		if (mDateTimeReceiver != null && mRegisterReceiver) {
			unregisterReceiver(mDateTimeReceiver);
			mRegisterReceiver = false;
		}
	}
	
	private void cityManager() {
		startActivity(new Intent().setClass(this, CityManager.class));
	}
	
	private void weatherShare(){
		// Recomputes the text from the page shown at tap time, since the user may have paged since
		// updateView last ran.
		int screen = weatherManager.getCurrentScreen();
		if(weatherInfoArray.size() > screen){
			weatherInfoSMS =  weatherInfoArray.get(screen);
		}
		else {
			weatherInfoSMS = "";
		}
		// The subject is left empty; only the text extra carries the forecast.
		final String title = "";
		final Intent weatherShareIntent = new Intent(Intent.ACTION_SEND);
		weatherShareIntent.putExtra(Intent.EXTRA_TEXT, weatherInfoSMS);
		weatherShareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		weatherShareIntent.setType("text/plain");
		final CharSequence chooseTitle = getText(R.string.weather_share_via);
		final Intent chooseIntent = Intent.createChooser(weatherShareIntent, chooseTitle);
		startActivity(chooseIntent);
	}
	
	private void weatherSettings(){
		startActivity(new Intent().setClass(this, WeatherSettings.class));
	}
	
	private IntentFilter datetimeFilter;
	private boolean mRegisterReceiver = false;
	private final BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			query();
		}
	};
	
	/**
	 * Registered with descendant notifications on, so a change to any URI under the weather
	 * content URI triggers a re-query; the Handler binds callbacks to the thread that builds the
	 * activity.
	 */
	private ContentObserver mWeatherObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			dataChanged = true;
			query();
		}
	};
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Reads the default display's metrics into a fresh object and returns the pixel width.
	 */
	private int getPhoneWidth() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.widthPixels; // 屏幕宽度（像素）
	}
}
