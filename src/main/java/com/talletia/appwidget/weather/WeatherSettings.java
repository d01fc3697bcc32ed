/*
 * Settings screen for the weather widget. It routes four preferences to one change listener, saves
 * each choice in the private "WeatherSetting" preferences file, and shows the current choice as a
 * summary. Changing the refresh interval or auto update sends a broadcast that asks for the next
 * refresh time to be recomputed. Changing the temperature unit starts an async query of every
 * weather row through QueryHandler; each row becomes a WeatherInfo, and the converted values are
 * written back to that city's URI. init must create the handler before any unit change can query.
 */
package com.talletia.appwidget.weather;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.ArrayList;

public class WeatherSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    private CheckBoxPreference autoUpdatePref;

    private ListPreference temperaturePref;

    private ListPreference updateIntervalPref;

    private SharedPreferences sharedPreference;

    /**
     * This title and the two below start as literals; onCreate replaces them with localized
     * resource strings.
     */
    private String TEMPERATURE_UNIT = "Temperature unit ";

    private String AUTO_UPDATE = "Auto update";

    private String UPDATE_INTERVAL = "Update interval";

    private boolean firstStart = true;

    /**
     * Created once by init; query() uses it directly, so init must run before any unit change.
     */
    protected QueryHandler mQueryHandler;

    /**
     * Base URI for one city's row; updateTempFromDB appends one segment of the stored "AllCityUri"
     * list to it.
     */
    public static String uriPrex = "content://com.android.ztewidget2d.weather/weather/";

    /**
     * Holds one entry per queried row, in cursor order. A null entry marks a row with an empty
     * current temperature, so indices stay aligned with the city URI segments.
     */
    private ArrayList<WeatherInfo> weatherInfoArray;

    /**
     * Unit chosen in the last unit change: 0 converts stored values to Celsius, 1 converts them to
     * Fahrenheit, and any other value converts nothing.
     */
    private int unitType = 0;

    /**
     * Display names indexed by unit value, used for the temperature summary.
     */
    private String[] weatherUnit;

    /**
     * Display names indexed by the stored refresh-time index.
     */
    private String[] updataTime;

    private CheckBoxPreference mLocationSetting;

    private String LOCATION_SETTING = "Location setting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preference);

        updataTime = getResources().getStringArray(
                R.array.update_interval_strings);

        // All four preferences send their changes to onPreferenceChange, which branches on the
        // preference key.
        temperaturePref = (ListPreference) findPreference("temperature_unit");
        temperaturePref.setOnPreferenceChangeListener(this);
        autoUpdatePref = (CheckBoxPreference) findPreference("auto_update");
        autoUpdatePref.setOnPreferenceChangeListener(this);
        updateIntervalPref = (ListPreference) findPreference("update_interval");
        updateIntervalPref.setOnPreferenceChangeListener(this);

        TEMPERATURE_UNIT = getString(R.string.temperature_title);
        AUTO_UPDATE = getString(R.string.auto_update_title);
        UPDATE_INTERVAL = getString(R.string.update_interval_title);

        // Summaries are read from this file, and AlmostNexusSettingsHelper supplies the defaults
        // when a key is missing.
        sharedPreference = getSharedPreferences("WeatherSetting",
                Context.MODE_PRIVATE);
        boolean defaultAutoUpdate = AlmostNexusSettingsHelper
                .isWeatherWidgetAutoUpdate(this);
        Log.e("jsmith", "defaultAutoUpdate :: " + defaultAutoUpdate);
        boolean isAutoUpdate = sharedPreference.getBoolean("autoUpdate",
                defaultAutoUpdate);
        autoUpdatePref.setSummary(isAutoUpdate ? R.string.auto_update_summary
                : R.string.auto_update_off_summary);

        weatherUnit = getResources().getStringArray(
                R.array.temperature_unit_strings);

        int defaultUnit = AlmostNexusSettingsHelper.getDefaultUnit(this);
        // This local shadows the unitType field, so the field keeps its initial 0 until
        // onPreferenceChange assigns it. The stored value must be a valid index into weatherUnit;
        // for example, 1 shows the second unit name.
        int unitType = sharedPreference.getInt("unit", defaultUnit);
        temperaturePref.setValue("" + unitType);

        temperaturePref.setSummary(weatherUnit[unitType]);

        // Falls back to the list's current value, which must parse as an int index into
        // updataTime; a non-numeric value throws NumberFormatException.
        String defaultRefreshTime = updateIntervalPref.getValue();
        int refreshTimeType = sharedPreference.getInt("refreshTime", Integer
                .parseInt(defaultRefreshTime));
        updateIntervalPref.setSummary(updataTime[refreshTimeType]);

        mLocationSetting = (CheckBoxPreference) findPreference("location_setting");
        mLocationSetting.setOnPreferenceChangeListener(this);
        LOCATION_SETTING = getString(R.string.location_setting_title);

        // Runs last, so the query handler exists before any change can reach onPreferenceChange.
        init();

    }

    private void init() {
        weatherInfoArray = new ArrayList<WeatherInfo>();
        // firstStart stops the handler from being replaced if init runs again, but the list is
        // recreated on every call.
        if (firstStart) {
            firstStart = false;
            if (mQueryHandler == null) {
                mQueryHandler = new QueryHandler(getContentResolver());
            }
        }
    }

    /**
     * Called before the preference stores newValue; returning true lets the change be saved. Every
     * branch writes to the same "WeatherSetting" file that onCreate reads.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SharedPreferences.Editor weatherPrefEditor = getSharedPreferences(
                "WeatherSetting", Context.MODE_PRIVATE).edit();
        if (preference.getKey().equals("temperature_unit")) {
            unitType = Integer.parseInt(newValue.toString());
            int defaultUnit = AlmostNexusSettingsHelper.getDefaultUnit(this);
            int oldUnitType = sharedPreference.getInt("unit", defaultUnit);
            // Rewrites happen only on a real change, because query() converts every stored
            // temperature; picking the same unit again therefore does not convert the values a
            // second time.
            if (unitType != oldUnitType) {
                // 单位改变
                weatherPrefEditor.putInt("unit", unitType);
                weatherPrefEditor.commit();
                temperaturePref.setSummary(weatherUnit[unitType]);
                query();
            }
        } else if (preference.getKey().equals("update_interval")) {
            // newValue is the list entry value, stored as an index; for example, "2" stores 2 and
            // shows updataTime[2].
            int type = Integer.parseInt(newValue.toString());
            weatherPrefEditor.putInt("refreshTime", type);
            weatherPrefEditor.commit();
            updateIntervalPref.setSummary(updataTime[type]);
            setRefresh();
        } else if (preference.getKey().equals("auto_update")) {
            // The checkbox has not toggled yet when this listener runs, so an unchecked box means
            // the option is being turned on.
            if (!autoUpdatePref.isChecked()) {
                weatherPrefEditor.putBoolean("autoUpdate", true);
                weatherPrefEditor.commit();
            } else {
                weatherPrefEditor.putBoolean("autoUpdate", false);
                weatherPrefEditor.commit();
            }
            // Uses the same pre-toggle state, which is why the summaries look swapped: a checked
            // box here means auto update is being switched off.
            autoUpdatePref.setSummary(autoUpdatePref.isChecked() ? R.string.auto_update_off_summary : R.string.auto_update_summary);
            
            setRefresh();
        } else if (preference.getKey().equals("location_setting")) {
            // Follows the same pre-toggle rule as auto update; this key sends no broadcast.
            if (!mLocationSetting.isChecked()) {
                weatherPrefEditor.putBoolean("weatherLocationSetting", true);
                weatherPrefEditor.commit();
            } else {
                weatherPrefEditor.putBoolean("weatherLocationSetting", false);
                weatherPrefEditor.commit();
            }
        }
        return true;
    }

    private void setRefresh() {
        // The intent carries only the action and no extras.
        Intent intent = new Intent();
        intent.setAction("zte_weather_set_next_refreshtime");
        sendBroadcast(intent);

    }

    /*
     * 按所选单位转换温度
     */
    private void updateTemp(Cursor mCursor) {
        // Columns are read by position in the WEATHER_QUERY_COLUMNS projection used by query(). An
        // empty current temperature adds null instead of parsing, which keeps this row's index;
        // any other empty or non-numeric field throws NumberFormatException.
        String cTemp = mCursor.getString(5);
        if ("".equals(cTemp)) {
            weatherInfoArray.add(null);
        } else {
            int currentTemp = Integer.parseInt(cTemp);
            int appTemp = Integer.parseInt(mCursor.getString(26));
            int currentTempMin = Integer.parseInt(mCursor.getString(15));
            int currentTempMax = Integer.parseInt(mCursor.getString(16));

            int forecastTempMin1 = Integer.parseInt(mCursor.getString(9));
            int forecastTempMax1 = Integer.parseInt(mCursor.getString(10));
            int forecastTempMin2 = Integer.parseInt(mCursor.getString(13));
            int forecastTempMax2 = Integer.parseInt(mCursor.getString(14));

            int forecastTempMin3 = Integer.parseInt(mCursor.getString(20));
            int forecastTempMax3 = Integer.parseInt(mCursor.getString(21));
            int forecastTempMin4 = Integer.parseInt(mCursor.getString(24));
            int forecastTempMax4 = Integer.parseInt(mCursor.getString(25));

            // unitType 0 treats the stored values as Fahrenheit and converts them to Celsius, and
            // 1 does the reverse; for example, 50 becomes "10" under 0, and 10 becomes "50" under
            // 1. Any other value leaves every field unset.
            WeatherInfo wInfo = new WeatherInfo();
            if (unitType == 0) {
                wInfo.setCurrentTemp(fToc(currentTemp));
                wInfo.setCurrentAppTemp(fToc(appTemp));
                wInfo.setCurrentTempMin(fToc(currentTempMin));
                wInfo.setCurrentTempMax(fToc(currentTempMax));

                wInfo.setForecastTempMin1(fToc(forecastTempMin1));
                wInfo.setForecastTempMax1(fToc(forecastTempMax1));
                wInfo.setForecastTempMin2(fToc(forecastTempMin2));
                wInfo.setForecastTempMax2(fToc(forecastTempMax2));

                wInfo.setForecastTempMin3(fToc(forecastTempMin3));
                wInfo.setForecastTempMax3(fToc(forecastTempMax3));
                wInfo.setForecastTempMin4(fToc(forecastTempMin4));
                wInfo.setForecastTempMax4(fToc(forecastTempMax4));

            } else if (unitType == 1) {
                wInfo.setCurrentTemp(cTof(currentTemp));
                wInfo.setCurrentAppTemp(cTof(appTemp));
                wInfo.setCurrentTempMin(cTof(currentTempMin));
                wInfo.setCurrentTempMax(cTof(currentTempMax));
                wInfo.setForecastTempMin1(cTof(forecastTempMin1));
                wInfo.setForecastTempMax1(cTof(forecastTempMax1));
                wInfo.setForecastTempMin2(cTof(forecastTempMin2));
                wInfo.setForecastTempMax2(cTof(forecastTempMax2));

                wInfo.setForecastTempMin3(cTof(forecastTempMin3));
                wInfo.setForecastTempMax3(cTof(forecastTempMax3));
                wInfo.setForecastTempMin4(cTof(forecastTempMin4));
                wInfo.setForecastTempMax4(cTof(forecastTempMax4));
            }

            weatherInfoArray.add(wInfo);
        }
    }

    /*
     * 重新存储数据库
     */
    private void updateTempFromDB() {
        // Returns early when the last query collected no rows.
        if (weatherInfoArray == null || weatherInfoArray.size() == 0) {
            return;
        }
        // Segment i of the stored list names the city for cursor row i, so the list needs at least
        // as many segments as there are entries; for example, with "a;b", row 0 updates uriPrex +
        // "a".
        String allUriArr[] = sharedPreference.getString("AllCityUri", null)
                .split(";");
        ContentResolver cr = getContentResolver();
        for (int i = 0; i < weatherInfoArray.size(); i++) {
            Uri uri = Uri.parse(uriPrex + allUriArr[i]);
            WeatherInfo condition = weatherInfoArray.get(i);
            // Rows with an empty current temperature are left unchanged in the provider.
            if (condition == null) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("c_temp", condition.getCurrentTemp());
            cv.put("c_apptemp", condition.getCurrentAppTemp());

            cv.put("f_maxtemp", condition.getCurrentTempMax());
            cv.put("f_mintemp", condition.getCurrentTempMin());

            cv.put("f_maxtemp1", condition.getForecastTempMax1());
            cv.put("f_maxtemp2", condition.getForecastTempMax2());
            cv.put("f_mintemp1", condition.getForecastTempMin1());
            cv.put("f_mintemp2", condition.getForecastTempMin2());

            cv.put("f_maxtemp3", condition.getForecastTempMax3());
            cv.put("f_mintemp3", condition.getForecastTempMin3());
            cv.put("f_maxtemp4", condition.getForecastTempMax4());
            cv.put("f_mintemp4", condition.getForecastTempMin4());
            // Runs synchronously through the ContentResolver rather than through mQueryHandler, so
            // onUpdateComplete is not called for these writes.
            cr.update(uri, cv, null, null);
        }
    }

    /**
     * Truncates toward zero: 10 gives 50, and 11 gives 51 because 51.8 is cut.
     */
    private String cTof(int temp) {
        return String.valueOf((int) (temp * 1.8 + 32));
    }

    /**
     * Also truncates toward zero, so values drift over round trips: 33 gives 0 (0.55 cut), and
     * cTof(0) then gives 32. -40 maps to -40 both ways.
     */
    private String fToc(int temp) {
        return String.valueOf((int) ((temp - 32) / 1.8));
    }

    /**
     * ContentProvider query
     */
    private void query() {
        // No selection or sort order is given, so every weather row comes back in provider order
        // and all of them are converted.
        mQueryHandler.startQuery(0, null,
                WeatherProvider.WeatherColumns.CONTENT_URI,
                WeatherProvider.WeatherColumns.WEATHER_QUERY_COLUMNS, null,
                null, null);
    }

    /**
     * QueryHandler class for WeatherSettings list query.
     */
    private class QueryHandler extends AsyncQueryHandler {
        /**
         * Callbacks arrive on the thread that created the handler, which is the activity's main
         * thread in init.
         */
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The list is cleared before refilling so its entries match only this cursor's rows;
            // the lock is held on the handler object itself.
            weatherInfoArray.clear();
            synchronized (this) {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        updateTemp(cursor);
                    }
                    // Writes back only after every row is converted, because entry i is paired
                    // with URI segment i.
                    updateTempFromDB();
                }
                if (cursor != null) {
                    // Closed for every non-null result, including an empty one.
                    cursor.close(); // close cursor.
                }
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            // Queries again once an update started through this handler finishes, which rebuilds
            // the converted list.
            query();
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            // Same re-query as onUpdateComplete, after a delete started through this handler.
            query();
        };

    }

    @Override
    protected void onResume() {
        // These lifecycle overrides only call the superclass; no state is saved or released here.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
