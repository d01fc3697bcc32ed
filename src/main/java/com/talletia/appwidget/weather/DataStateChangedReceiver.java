/*
 * Decides on each received broadcast whether to start a weather auto-update. It skips the update
 * when the last auto-update time stored in "WeatherSetting" is less than ten minutes old, and it
 * proceeds only when auto-update is on and the stored success flag is false. It also needs mobile
 * data to be enabled. When all hold, it stores the current time and then sends the broadcast that
 * triggers the data fetch.
 */
package com.talletia.appwidget.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

public class DataStateChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences weatherSharesPreferences = context.getSharedPreferences("WeatherSetting",
                Context.MODE_PRIVATE);
        // Defaults to 0, so the first broadcast is never throttled.
        long mLastAutoUpateTime = weatherSharesPreferences.getLong("autoUpdateTime", 0);

        long currentTime = System.currentTimeMillis();
        // The throttle applies only when the clock is ahead of the stored time. For example,
        // last=1,000,000 and now=1,300,000 give a gap of 300,000 ms, under 600,000, so the method
        // returns. A clock set back past the stored time skips the throttle.
        if (currentTime > mLastAutoUpateTime) {

            if ((currentTime - mLastAutoUpateTime) < 10 * 60 * 1000)
                return;
        }

        // Defaults to true, so nothing happens until the flag has been stored as false.
        boolean autoUpdateSuccessed = weatherSharesPreferences.getBoolean("autoUpdateFlag", true);
        boolean defaultAutoUpdate = AlmostNexusSettingsHelper.isWeatherWidgetAutoUpdate(context);
        boolean isAutoUpdate = weatherSharesPreferences.getBoolean("autoUpdate", defaultAutoUpdate);

        if (isAutoUpdate && !autoUpdateSuccessed) {

            if (getDataState(context)) {
                Log.i("zy", "receive data state is enabled broadcast ,start auto-update... ,currentTime= " + currentTime);
                // The time is saved before the broadcast goes out, so repeats within the next ten
                // minutes return early.
                saveAutoUpdateTime(context, currentTime);
                startAutoUpdate(context);
            }
        }

    }

    private boolean getDataState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the mobile data setting is checked here.
        return cm.getMobileDataEnabled();

    }

    private void startAutoUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction("zte_weather_get_weather_data");
        context.sendBroadcast(intent);
    }

    private void saveAutoUpdateTime(Context context, long time) {

        SharedPreferences settingsPreferences = context.getSharedPreferences("WeatherSetting",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor weatherPrefEditor = settingsPreferences.edit();
        weatherPrefEditor.putLong("autoUpdateTime", time);
        weatherPrefEditor.commit();
    }
}
