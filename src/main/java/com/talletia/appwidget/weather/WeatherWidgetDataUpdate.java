/*
 * Keeps a home-screen weather widget in step with the weather content provider for as long as a
 * Service holds this object. The Service constructor registers a content observer and several
 * broadcast receivers, then starts an asynchronous query. Each finished query takes the first row
 * flagged as the home city and keeps the earlier data as the "pre" snapshots. It then hands both
 * the current and previous snapshots to the widget provider's performUpdate. Time ticks, screen-on
 * and theme changes send the data already held again without querying. The date/time receiver is
 * dropped when the screen goes off and registered again when it comes on.
 */
package com.talletia.appwidget.weather;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

public class WeatherWidgetDataUpdate {
	private Service mService;
	private TypeBWeatherWidget mAppWidgetProvider = TypeBWeatherWidget
			.getInstance();
	/**
	 * Cursor position of the home-city row from the last query, or -1 when the last query returned
	 * no rows; getDefaultCityUri uses it as an index into the AllCityUri preference.
	 */
	private int homeIndex = -1;
	/**
	 * info holds the full current snapshot; originalInfo keeps only its condition image and
	 * current temperatures; preInfo and preOriginalInfo hold the same for the snapshot info
	 * replaced.
	 */
	WeatherInfo info;
	private SharedPreferences sharedPreference;
	private WeatherInfo originalInfo;
	WeatherInfo preInfo;
	private WeatherInfo preOriginalInfo;
	/**
	 * Entry of AllCityUri for the home city; null while homeIndex is -1 or the preference is
	 * absent.
	 */
	private String uriId;
	private WeatherTheme mWeatherTheme;

	private final BroadcastReceiver mScreenOnOffReceiver = new ScreenOnOffReceiver();

	/**
	 * True only when a theme package name is set and it differs from the default theme package.
	 */
	private boolean themeEnable;

	/**
	 * Actions are compared ignoring case; on screen-on, the tick receiver is registered again
	 * before the widget is refreshed.
	 */
	private class ScreenOnOffReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("weather_dev", "ScreenOnOffReceiver action::" + action);
			if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(action)) {
				onScreenOff(context);
			} else if (Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action)) {
				onScreenOn(context);
				onScreenOnUpdate(context);
			}
		}
	}
	
	/**
	 * Leaves mService, mQueryHandler and the preferences null and registers nothing, so query()
	 * and the receivers need the Service constructor.
	 */
	public WeatherWidgetDataUpdate() {

	}

	/**
	 * The four WeatherInfo objects start empty so that the first query's savePreInfo has something
	 * to copy.
	 */
	public WeatherWidgetDataUpdate(Service service) {
		mService = service;
		sharedPreference = mService.getSharedPreferences("WeatherSetting",
				Context.MODE_PRIVATE);
		info = new WeatherInfo();
		originalInfo = new WeatherInfo();
		preInfo = new WeatherInfo();
		preOriginalInfo = new WeatherInfo();
		mWeatherTheme = new WeatherTheme(service);
		themeEnable = isThemeEnable(Utils.getThemePackageName(service));
		init();
	}

	/**
	 * The handler must exist before the query() at the end; the observer also watches descendant
	 * URIs of the content URI.
	 */
	private void init() {
		if (mQueryHandler == null) {
			mQueryHandler = new QueryHandler(mService.getContentResolver());
		}
		mService.getContentResolver().registerContentObserver(
				WeatherProvider.WeatherColumns.CONTENT_URI, true, mWeatherObserver);
		IntentFilter screenOnOffFilter = new IntentFilter();
		screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenOnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
		mService.registerReceiver(mScreenOnOffReceiver, screenOnOffFilter);

		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mService.registerReceiver(mDateTimeReceiver, filter);
		IntentFilter refreshFilter = new IntentFilter(
				"start_refresh_animation");
		refreshFilter.addAction("cancel_refresh_animation");
		mService.registerReceiver(mRefreshAnimationReceiver, refreshFilter);
		IntentFilter themeFilter = new IntentFilter(
				"launcher.intent.action.ACTION_THEME_CHANGED");
		mService.registerReceiver(mthemeChangedReceiver, themeFilter);
		query();
	}

	/**
	 * Passes false where a finished query passes true, and sends the same data with a fresh uriId.
	 */
	private final BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    Log.d("haha","mDateTimeReceiver intent::"+intent);
			uriId = getDefaultCityUri(homeIndex);
			mAppWidgetProvider.performUpdate(mService, info, originalInfo,
					preInfo, preOriginalInfo, uriId,false, themeEnable,
					mWeatherTheme.getThemeTextColors(), null);

		}
	};

	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so onChange runs on
	 * that thread; every change starts a full query.
	 */
	private ContentObserver mWeatherObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			query();
		}
	};
    
	private final BroadcastReceiver mRefreshAnimationReceiver = new RefreshAnimationReceiver();
	private class RefreshAnimationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than the start action is taken as a cancel.
			if (intent.getAction().equalsIgnoreCase("start_refresh_animation")) {
				mAppWidgetProvider
						.performRefreshButtomUpdate(mService, true, null);
			} else {
				mAppWidgetProvider
						.performRefreshButtomUpdate(mService, false, null);
			}
		}

	}
	
	private final BroadcastReceiver mthemeChangedReceiver = new ThemeChangedReceiver();
	/**
	 * Stores the new package name first so later reads see it; a missing package_name extra makes
	 * themeEnable false.
	 */
	private class ThemeChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getStringExtra("package_name");
			Utils.setThemePackageName(context, packageName);
			themeEnable = isThemeEnable(packageName);
			mWeatherTheme.uptateThemeTextColors(context, packageName);
			mAppWidgetProvider.performUpdate(mService, info, originalInfo,
					preInfo, preOriginalInfo, uriId,false,themeEnable, 
					mWeatherTheme.getThemeTextColors(),null);
		}

	}

	/**
	 * Reads every row in default order with token 0; results come to onQueryComplete.
	 */
	public void query() {
		mQueryHandler.startQuery(0, null, WeatherProvider.WeatherColumns.CONTENT_URI,
				WeatherProvider.WeatherColumns.WEATHER_QUERY_COLUMNS, null, null, null);
	}

	protected QueryHandler mQueryHandler;

	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			synchronized (this) {
				if (c != null && c.getCount() > 0) {
					// Update the widget from the first row flagged as the home city
					while (c.moveToNext()) {
						// Column 31 marks the home city; break keeps only the first match, and
						// when no row matches the widget is not updated and homeIndex keeps its
						// old value.
						if (c.getInt(31) == 1) {
							// Order matters: preInfo must be copied from info before info is
							// replaced, and preOriginalInfo is cut down from that copy.
							preInfo = savePreInfo(info);
							preOriginalInfo = saveOriginalInfo(preInfo);
							// For example, a home city on the third row gives 2, which picks the
							// third entry of AllCityUri.
							homeIndex = c.getPosition();
							info = saveWeatherInfo(c);
							originalInfo = saveOriginalInfo(info);
							uriId = getDefaultCityUri(homeIndex);
							mAppWidgetProvider.performUpdate(mService, info,
									originalInfo, preInfo, preOriginalInfo,
									uriId,true, themeEnable,
									mWeatherTheme.getThemeTextColors(), null);
							break;
						}
					}
				} else {
					// With no rows, getDefaultCityUri returns null from then on, but info is kept
					// and the widget is not pushed.
					homeIndex = -1;
				}
				if (c != null) {
					c.close();
				}
			}
		}

		/**
		 * Queries again after an update or delete made through this handler, so the widget shows
		 * the changed rows.
		 */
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
	 * Reads by fixed column positions, so it depends on the order of WEATHER_QUERY_COLUMNS.
	 * Forecast days sit in groups of condition, min, max: day 1 at 8-10, day 2 at 12-14, day 3 at
	 * 19-21, day 4 at 23-25. Column 1 with the city id in column 2 gives the shown name.
	 */
	private WeatherInfo saveWeatherInfo(Cursor c) {
		WeatherInfo wInfo = new WeatherInfo();
		String cityId = c.getString(2);
		String name = WeatherUtils.UsualLocationToCityName(mService, cityId,
				c.getString(1));
		wInfo.setCityName(name);
		wInfo.setCityId(cityId);
		wInfo.setCurrentConditionImg(c.getInt(4));
		wInfo.setCurrentTemp(c.getString(5));
		wInfo.setCurrentTempMin(c.getString(15));
		wInfo.setCurrentTempMax(c.getString(16));
		wInfo.setCurrentConditionText(c.getString(17));
		wInfo.setReportTime(c.getLong(3));
		wInfo.setForecastCondition1(c.getInt(8));
		wInfo.setForecastCondition2(c.getInt(12));
		wInfo.setForecastCondition3(c.getInt(19));
		wInfo.setForecastCondition4(c.getInt(23));
		wInfo.setForecastTempMax1(c.getString(10));
		wInfo.setForecastTempMax2(c.getString(14));
		wInfo.setForecastTempMax3(c.getString(21));
		wInfo.setForecastTempMax4(c.getString(25));
		wInfo.setForecastTempMin1(c.getString(9));
		wInfo.setForecastTempMin2(c.getString(13));
		wInfo.setForecastTempMin3(c.getString(20));
		wInfo.setForecastTempMin4(c.getString(24));
		wInfo.setCurrentDate(c.getString(32));
		wInfo.setCurrentWeek(c.getString(33));
		wInfo.setCurrentConditionUrl(c.getString(34));
		return wInfo;
	}

	/**
	 * Only these four fields are copied; the others keep WeatherInfo's defaults.
	 */
	private WeatherInfo saveOriginalInfo(WeatherInfo wInfo) {
		WeatherInfo oInfo = new WeatherInfo();
		oInfo.setCurrentConditionImg(wInfo.getCurrentConditionImg());
		oInfo.setCurrentTemp(wInfo.getCurrentTemp());
		oInfo.setCurrentTempMin(wInfo.getCurrentTempMin());
		oInfo.setCurrentTempMax(wInfo.getCurrentTempMax());
		return oInfo;
	}

	/**
	 * Copies every field saveWeatherInfo sets except the condition URL.
	 */
	private WeatherInfo savePreInfo(WeatherInfo wInfo) {
		WeatherInfo oInfo = new WeatherInfo();
		oInfo.setCityName(wInfo.getCityName());
		oInfo.setCityId(wInfo.getCityId());
		oInfo.setCurrentConditionImg(wInfo.getCurrentConditionImg());
		oInfo.setCurrentTemp(wInfo.getCurrentTemp());
		oInfo.setCurrentTempMin(wInfo.getCurrentTempMin());
		oInfo.setCurrentTempMax(wInfo.getCurrentTempMax());
		oInfo.setCurrentConditionText(wInfo.getCurrentConditionText());
		oInfo.setReportTime(wInfo.getReportTime());
		oInfo.setForecastCondition1(wInfo.getForecastCondition1());
		oInfo.setForecastCondition2(wInfo.getForecastCondition2());
		oInfo.setForecastCondition3(wInfo.getForecastCondition3());
		oInfo.setForecastCondition4(wInfo.getForecastCondition4());
		oInfo.setForecastTempMax1(wInfo.getForecastTempMax1());
		oInfo.setForecastTempMax2(wInfo.getForecastTempMax2());
		oInfo.setForecastTempMax3(wInfo.getForecastTempMax3());
		oInfo.setForecastTempMax4(wInfo.getForecastTempMax4());
		oInfo.setForecastTempMin1(wInfo.getForecastTempMin1());
		oInfo.setForecastTempMin2(wInfo.getForecastTempMin2());
		oInfo.setForecastTempMin3(wInfo.getForecastTempMin3());
		oInfo.setForecastTempMin4(wInfo.getForecastTempMin4());
		oInfo.setCurrentDate(wInfo.getCurrentDate());
		oInfo.setCurrentWeek(wInfo.getCurrentWeek());
		return oInfo;
	}

	/**
	 * Unregisters through the given context, not mService, so it should be the same context used
	 * in init.
	 */
	public void onDelete(Context context) {
		if (mWeatherObserver != null) {
			context.getContentResolver().unregisterContentObserver(
					mWeatherObserver);
		}
		if (mDateTimeReceiver != null) {
			context.unregisterReceiver(mDateTimeReceiver);
		}
		if (mRefreshAnimationReceiver != null) {
			context.unregisterReceiver(mRefreshAnimationReceiver);
		}
		if (mthemeChangedReceiver != null) {
			context.unregisterReceiver(mthemeChangedReceiver);
		}
		if (mScreenOnOffReceiver != null) {
			context.unregisterReceiver(mScreenOnOffReceiver);
		}
		

	}
    
	/**
	 * Stops minute ticks while the screen is off; onScreenOnUpdate catches up when it comes back
	 * on.
	 */
	public void onScreenOff(Context context){
		Log.d("weather_dev","onScreenOff");
		if (mDateTimeReceiver != null) {
			mService.unregisterReceiver(mDateTimeReceiver);
		}
		
	}
	public void onScreenOn(Context context){
		Log.d("weather_dev","onScreenOn");
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mService.registerReceiver(mDateTimeReceiver, filter);
		
	}
	/**
	 * Sends the stored data without a new query, so the time shown is current after the screen was
	 * off.
	 */
	public void onScreenOnUpdate(Context context){
		Log.d("weather_dev","onScreenOnUpdate ");
		
		uriId = getDefaultCityUri(homeIndex);
		mAppWidgetProvider.performUpdate(mService, info, originalInfo,
				preInfo, preOriginalInfo, uriId,false, themeEnable,
				mWeatherTheme.getThemeTextColors(), null);
		
	}
	/**
	 * Tests the field homeIndex, not the parameter; callers pass homeIndex. With AllCityUri
	 * "a;b;c" and index 1 the result is "b".
	 */
	private String getDefaultCityUri(int index) {
		String s = null;

		if (homeIndex != -1) {
			String allUri = sharedPreference.getString(
					"AllCityUri", null);
			if (allUri != null) {
				String[] uris = allUri.split(";");
				s = uris[index];
			}

		}
		return s;
	}

	/**
	 * The default package name comes from a string resource, so the check follows the resource
	 * value.
	 */
	private boolean isThemeEnable(String name) {
		String defaultPackageName = mService
				.getString(R.string.default_theme_package);
		return name != null && !name.equals(defaultPackageName);
	}
}
