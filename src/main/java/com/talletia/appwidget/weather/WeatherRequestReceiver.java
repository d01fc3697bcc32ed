/*
 * Handles weather broadcasts. Each accepted intent stamps a shared time in the WeatherSetting
 * preferences, copies the request extras into fields, and then, depending on the action, schedules
 * or cancels the refresh alarm and/or forwards the request to WeatherService. The fields only
 * carry values from onReceive into setNextGetData and startGetDataService. The alarm set here
 * fires the same action that the provider's first broadcast uses, which is handled by the last
 * branch.
 */
package com.talletia.appwidget.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class WeatherRequestReceiver extends BroadcastReceiver {
	private Context mContext;
	private SharedPreferences settingPref;
	private String cityID = "";
	private String cityName = "";
	private String uriId = "";
	private String widgetUpdate = "";
	private String widgetUpdateFirst = "";
	private boolean cancelFlag = false;
	private double weatherLatitude;
	private double weatherLongitude;
	private boolean firstCityLocation = false;
	private boolean bootLocation = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String action = intent.getAction();
		bootLocation = false;
		settingPref = mContext.getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE);
		// Ignore requests arriving within 3 seconds of the previous one
		long mLastUpateTime = settingPref.getLong("lastUpateTime", 0);
		long currentTime = System.currentTimeMillis();
		// Accepts a broadcast when at least 3000 ms have passed since the last accepted one, or
		// when the clock reads no later than the stored time. For example, with a stored time of
		// 10,000, a broadcast at 11,500 is dropped, while one at 13,000 or at 9,000 is accepted.
		if ((currentTime <= (mLastUpateTime)) || ((currentTime - mLastUpateTime) >= 3000)) {
			SharedPreferences.Editor weatherPrefEditor = mContext.getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE).edit();
			weatherPrefEditor.putLong("lastUpateTime", currentTime);
			weatherPrefEditor.commit();
			
			cityID = intent.getStringExtra("requestDataCity");
			cityName = WeatherUtils.UsualLocationToCityName(mContext, cityID,
					intent.getStringExtra("requestDataCityName"));
			uriId = intent.getStringExtra("requestUri");
			widgetUpdateFirst = intent.getStringExtra("widgetRequestFirst");
			// -1 means the intent carried no coordinates.
			weatherLatitude = intent.getDoubleExtra("weather_city_latitude",
					-1);
			weatherLongitude = intent.getDoubleExtra("weather_city_longitude",
					-1);
			firstCityLocation = intent.getBooleanExtra(
					"weather_city_location_first", false);
			// cancelFlag makes setNextGetData cancel the alarm instead of scheduling one.
			if (action.equalsIgnoreCase("zte_weather_cancel_auto_refresh")) {
				cancelFlag = true;
				setNextGetData();
			} else if (action.equalsIgnoreCase("zte_weather_set_next_refreshtime")) {
				setNextGetData();
			} else if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
				Log.e("WeatherDebug",
						"Weather receive a ACTION_BOOT_COMPLETED!!");
				// After boot this only fetches data and does not reschedule the alarm;
				// bootLocation tells the service that the request came from boot.
				bootLocation = true;
				startGetDataService();
			} else {
				setNextGetData();
				startGetDataService();
			}
		}
	}

	private void setNextGetData() {
		int index = -1;
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("zte_weather_get_weather_data");
		PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		boolean defaultAutoUpdate = AlmostNexusSettingsHelper
				.isWeatherWidgetAutoUpdate(mContext);
		Log.e("WeatherDebug", "defaultAutoUpdate :: " + defaultAutoUpdate);
		boolean isAutoUpdate = settingPref.getBoolean("autoUpdate",
				defaultAutoUpdate);
		// index -1 means no alarm, used when refresh is cancelled or auto update is off. Otherwise
		// the "refreshTime" preference picks the interval and defaults to 2. isAutoUpdate falls
		// back to AlmostNexusSettingsHelper when the preference is unset.
		if (cancelFlag) {
			index = -1;
		} else if (isAutoUpdate) {
			index = settingPref.getInt("refreshTime", 2);
		}
		long currentTime = System.currentTimeMillis();
		long nextTime = 0;
		// 0 means 30 minutes, 1 means 1 hour, 2 means 6 hours, 3 means 12 hours and 4 means 1 day;
		// any other value schedules nothing. For example, index 2 at time T sets an RTC alarm for
		// T + 21,600,000 ms. RTC alarms do not wake the device.
		if (index == -1) {
			am.cancel(sender);
		} else if (index == 0) {
			nextTime = currentTime + AlarmManager.INTERVAL_HOUR / 2;
			am.set(AlarmManager.RTC, nextTime, sender);
		} else if (index == 1) {
			nextTime = currentTime + AlarmManager.INTERVAL_HOUR;
			am.set(AlarmManager.RTC, nextTime, sender);
		} else if (index == 2) {
			nextTime = currentTime + AlarmManager.INTERVAL_HOUR * 6;
			am.set(AlarmManager.RTC, nextTime, sender);
		} else if (index == 3) {
			nextTime = currentTime + AlarmManager.INTERVAL_HOUR * 12;
			am.set(AlarmManager.RTC, nextTime, sender);
		} else if (index == 4) {
			nextTime = currentTime + AlarmManager.INTERVAL_DAY;
			am.set(AlarmManager.RTC, nextTime, sender);
		}
		Log.e("zy",
				"set next refresh time =" + (nextTime - currentTime));

	}

	private void startGetDataService() {
		// Passes every copied extra on under the same key, and adds the boot flag under its own
		// key.
		Intent intent = new Intent(mContext, WeatherService.class);
		intent.putExtra("requestDataCity", cityID);
		intent.putExtra("requestDataCityName", cityName);
		intent.putExtra("requestUri", uriId);
		intent.putExtra("widgetRequestFirst", widgetUpdateFirst);
		intent.putExtra("weather_city_latitude", weatherLatitude);
		intent.putExtra("weather_city_longitude", weatherLongitude);
		intent.putExtra("weather_city_location_first", firstCityLocation);
		intent.putExtra("weather_city_location_when boot", bootLocation);
		mContext.startService(intent);
	}

}
