/*
 * Renders a home-screen weather-and-clock widget into RemoteViews and pushes it either to the
 * given widget ids or to every instance of this provider. Callers get the object through
 * getInstance and call performUpdate with the current and previous city data. That call applies
 * theme images and colors, then the clock and date, then the weather fields, then the click
 * targets, all on one fresh RemoteViews before pushing it. Weather fields come from a condition
 * index that selects an icon name, an icon resource and a description from parallel tables, and
 * which day of the stored forecast is shown depends on how many days old the report is. Lifecycle
 * callbacks start the weather services and schedule or cancel automatic refresh by broadcast.
 */
package com.talletia.appwidget.weather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TypeBWeatherWidget extends AppWidgetProvider {

    /**
     * Icon names loaded by name through Utils when a theme is active. The condition number is the
     * index, so this table must stay entry-for-entry aligned with weatherConditionDrawables (45
     * entries, indexes 0 to 44) and with the weather_info_description string array.
     */
    private static final String[] weatherConditionImgs = new String[] {
            "widget_w_cloudy", "widget_w_sunny", "widget_w_sunny",
            "widget_w_cloudy", "widget_w_cloudy", "widget_w_sunny",
            "widget_w_cloudy", "widget_w_cloudy",
            "widget_w_dreary_am_pm", "widget_w_sunny",
            "widget_w_sunny", "widget_w_fog_am_pm",
            "widget_w_shower", "widget_w_shower",
            "widget_w_shower", "widget_w_thunderstorms_am_pm",
            "widget_w_thunderstorms_am_pm", "widget_w_shower",
            "widget_w_rain_am_pm","widget_w_snow",
            "widget_w_snow","widget_w_snow",
            "widget_w_snow","widget_w_snow",
            "widget_w_ice_am_pm","widget_w_sleet_am_pm",
            "widget_w_freezing_rain_am_pm","widget_w_sunny",
            "widget_w_sunny","widget_w_sleet_am_pm",
            "widget_w_sunny","widget_w_hazy",
            "widget_w_hazy","widget_w_sunny",
            "widget_w_sunny","widget_w_cloudy",
            "widget_w_cloudy","widget_w_hazy",
            "widget_w_cloudy","widget_w_thunderstorms_am_pm",
            "widget_w_shower","widget_w_thunderstorms_am_pm",
            "widget_w_thunderstorms_am_pm","widget_w_snow",
            "widget_w_snow"};

    /**
     * Digit image names for the themed clock, indexed by digit value 0 to 9; clockDrawables holds
     * the same digits as resource ids in the same order.
     */
    private static final String[] clockImgs = new String[] {
            "weather_number_0", "weather_number_1", "weather_number_2",
            "weather_number_3", "weather_number_4", "weather_number_5",
            "weather_number_6", "weather_number_7",
            "weather_number_8", "weather_number_9"};


    /**
     * Resource-id twin of weatherConditionImgs, used when no theme is active. Index 0 is also the
     * fallback icon shown when there is no weather to display.
     */
    private static final int[] weatherConditionDrawables = new int[] {
        R.drawable.widget_w_cloudy, R.drawable.widget_w_sunny, R.drawable.widget_w_sunny,
        R.drawable.widget_w_cloudy,R.drawable.widget_w_cloudy, R.drawable.widget_w_sunny,
        R.drawable.widget_w_cloudy, R.drawable.widget_w_cloudy,
        R.drawable.widget_w_dreary_am_pm, R.drawable.widget_w_sunny,
        R.drawable.widget_w_sunny, R.drawable.widget_w_fog_am_pm,
        R.drawable.widget_w_shower, R.drawable.widget_w_shower,
        R.drawable.widget_w_shower, R.drawable.widget_w_thunderstorms_am_pm,
        R.drawable.widget_w_thunderstorms_am_pm, R.drawable.widget_w_shower,
        R.drawable.widget_w_rain_am_pm,R.drawable.widget_w_snow,
        R.drawable.widget_w_snow,R.drawable.widget_w_snow,
        R.drawable.widget_w_snow,R.drawable.widget_w_snow,
        R.drawable.widget_w_ice_am_pm,R.drawable.widget_w_sleet_am_pm,
        R.drawable.widget_w_freezing_rain_am_pm,R.drawable.widget_w_sunny,
        R.drawable.widget_w_sunny,R.drawable.widget_w_sleet_am_pm,
        R.drawable.widget_w_sunny,R.drawable.widget_w_hazy,
        R.drawable.widget_w_hazy,R.drawable.widget_w_sunny,
        R.drawable.widget_w_sunny,R.drawable.widget_w_cloudy,
        R.drawable.widget_w_cloudy,R.drawable.widget_w_hazy,
        R.drawable.widget_w_cloudy,R.drawable.widget_w_thunderstorms_am_pm,
        R.drawable.widget_w_shower,R.drawable.widget_w_thunderstorms_am_pm,
        R.drawable.widget_w_thunderstorms_am_pm,R.drawable.widget_w_snow,
        R.drawable.widget_w_snow
    };

    private static final int[] clockDrawables = new int[]{
        R.drawable.weather_number_0, R.drawable.weather_number_1, R.drawable.weather_number_2,
        R.drawable.weather_number_3, R.drawable.weather_number_4, R.drawable.weather_number_5,
        R.drawable.weather_number_6, R.drawable.weather_number_7,
        R.drawable.weather_number_8, R.drawable.weather_number_9};

    /**
     * Lazily created shared instance. It is not the object the system creates to deliver widget
     * broadcasts, so nothing passes between the two through instance fields; apart from this, the
     * class keeps only static final tables.
     */
    private static TypeBWeatherWidget sInstance;

    /**
     * Synchronized so that two threads making the first call at once cannot create two instances.
     */
    static synchronized TypeBWeatherWidget getInstance() {
        if (sInstance == null) {
            sInstance = new TypeBWeatherWidget();
        }
        return sInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Asks the weather service for data, with an extra marking this as the first update; the
        // widget itself is drawn later, when performUpdate runs, not here.
        Intent intent = new Intent(context, WeatherService.class);
        // flag to indicate it is first time updating widget
        intent.putExtra("widgetRequestFirst", "widgetFirst");
        context.startService(intent);

        //start the weather detecting service in systemui
        Intent detectingIntent = new Intent();
        // Explicit component in the system UI package, started with an intent that has no extras.
        detectingIntent.setComponent(new ComponentName("com.android.systemui",
                "com.android.systemui.DetectingWeatherProcessService"));
        context.startService(detectingIntent);
    }

    /**
     * Wires every clickable region of the widget. It runs last in performUpdate, so its
     * PendingIntents land in the same RemoteViews that is then pushed.
     */
    private void linkButtons(Context context, RemoteViews views, WeatherInfo cityInfo,
            String requestUri, String locationCityId, int unit){
        setRemoteviewIntent(context, views);
        setRefreshIntent(context, views, cityInfo, requestUri, locationCityId);
        setAccuWeatherURIIntent(context, cityInfo, unit, views);
        setClockDetailIntent(context, views);
        setcalendarDetailIntent(context, views);
    }

    private void setRemoteviewIntent(Context context, RemoteViews views) {
        //jump to weather detailed view
        String activityName="com.talletia.appwidget.weather.WeatherActivity";
        String packageName = context.getPackageName();
        Intent intent = startIntent(packageName, activityName);
        // Request code 0 is shared with the clock, calendar and web PendingIntents. Each of them
        // targets a different component or data URI, so they do not replace one another.
        PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_city_display_temperature, pendingintent);
    }

    /**
     * Builds an explicit launch intent for the named component. The new-task flag is needed
     * because the activity is started from a widget, outside any existing task.
     */
    private Intent startIntent(String packageName, String activityName) {
        Intent intent = new Intent();
        ComponentName com = new ComponentName(packageName, activityName);
        intent.setComponent(com);
        intent.setAction("android.intent.action.MAIN");
        intent.setAction("android.intent.category.LAUNCHER");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    private void setRefreshIntent(Context context, RemoteViews views, WeatherInfo weatherInfo,
            String requestUri, String locationCityId) {
        // A null requestUri leaves the refresh area without any click handler.
        if (requestUri != null) {
            Intent  intent = new Intent();
            String currentWeatherInfoCityId = weatherInfo.getCityId();
            // When the shown city is the located city, a bare location action is sent with no
            // extras. Any other city, including one with a null id, gets the data-request action
            // carrying its id, its name and the request URI.
            if (currentWeatherInfoCityId != null && currentWeatherInfoCityId.equals(locationCityId)) {
                intent.setAction("weather_city_location");
            } else {
                intent.setAction("zte_weather_get_weather_data");
                intent.putExtra("requestDataCity", currentWeatherInfoCityId);
                intent.putExtra("requestDataCityName",weatherInfo.getCityName());
                intent.putExtra("requestUri", requestUri);
            }
            // Extras take no part in PendingIntent matching, so the refresh alarm's request code 0
            // is left to it and FLAG_UPDATE_CURRENT puts this city's extras into the existing one.
            PendingIntent pendingintent = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_weather_update,pendingintent);
        }
    }

    private void setAccuWeatherURIIntent(Context context, WeatherInfo weatherInfo,
            int unit, RemoteViews views) {
        // Fixed fallback web address, used when the report's condition URL is the empty string.
        String currentConditionUri = "http://www.AccuWeather.com/";
        String currentConditionUrl = weatherInfo.getCurrentConditionUrl();
        if (!"".equals(currentConditionUrl)) {
            // Appends the unit as a query parameter, so the stored URL must already contain a
            // query string; with unit 1, for example, it ends in "&metric=1".
            currentConditionUri = currentConditionUrl + "&metric=" + unit;
        }
        Uri uri = Uri.parse(currentConditionUri);
        Intent mIntent = new Intent(Intent.ACTION_VIEW,uri);
        PendingIntent intent = PendingIntent.getActivity(context, 0, mIntent, 0);
        views.setOnClickPendingIntent(R.id.accuweather_uri, intent);
    }

    /**
     * Explicit component in another package, launched with the same flags as the other activity
     * links and attached to the clock digits.
     */
    private void setClockDetailIntent(Context context, RemoteViews views){
        String ALARM_CLOCK_NAME = "talletia.com.cn.alarmclock";
        String ALARM_CLOCK_ACTIVITY = "talletia.com.cn.alarmclock.AlarmClock";

        Intent intent = startIntent(ALARM_CLOCK_NAME, ALARM_CLOCK_ACTIVITY);
        PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.weather_clock, pendingintent);
    }

    /**
     * Same pattern for the calendar's launch activity, attached to the date-and-weekday area.
     */
    private void setcalendarDetailIntent(Context context, RemoteViews views){
        String CALENDAR_NAME = "com.android.calendar";
        String CALENDAR_ACTIVITY = "com.android.calendar.LaunchActivity";
        Intent intent = startIntent(CALENDAR_NAME, CALENDAR_ACTIVITY);
        PendingIntent pendingintent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_date_and_week, pendingintent);
    }

    /**
     * Fills the weather area. With animFlag set, the new city and the previous city are both
     * written into a separate child layout that is then added to the container; otherwise only the
     * current city is written straight into views.
     */
    private void updateWidgetView(Context context, RemoteViews views, WeatherInfo cityInfo,
            WeatherInfo curInfo, WeatherInfo preCityInfo, WeatherInfo preCurInfo, int unit,
            boolean animFlag, boolean isThemeChanged) {

        // A condition index of -1 leaves every weather field untouched, but the caller still sets
        // the clock and click handlers and pushes the update.
        if (-1 == cityInfo.getCurrentConditionImg()) {
            return;
        }

        // Both calls change the passed WeatherInfo objects in place, so cityInfo and preCityInfo
        // come back rewritten. preCityInfo must be non-null even when animFlag is false, because
        // it is dereferenced here unconditionally.
        WeatherInfo dispInfo = updateWeatherInfo(cityInfo, curInfo);
        WeatherInfo preDispInfo = updateWeatherInfo(preCityInfo, preCurInfo);
        // Takes the adjusted dispInfo, so a current temperature that was emptied during the
        // adjustment shows the refresh-error text.
        setUpdateTimeTextView(context, dispInfo, views, isThemeChanged);

        //define city name
        int cityNameId = R.id.widget_city_name;
        //define city Current Temperature
        int curTemp = R.id.widget_city_current_temperature;
        //define city High temperature
        int highTemp = R.id.widget_city_high_temperature;
        //define city Low temperature
        int lowTemp = R.id.widget_city_low_temperature;
        //define city description
        int wetherDes = R.id.widget_city_weather_description;
        //define city image
        int wetherIcon = R.id.widget_city_weather_icon;
        int seperatorHorizonal = R.id.widget_weather_seperator_horizonal;
        int seperator = R.id.widget_weather_seperator;

        if (animFlag) {
            RemoteViews aniViews = new RemoteViews(context.getPackageName(),
                    R.layout.ani_layout);
            // Clearing the container first stops children from piling up, since each animated
            // update adds a new copy of the child layout.
            views.removeAllViews(R.id.widget_weather_info_ani);
            //define pre city name
            int cityNamePre = R.id.widget_city_name_pre;
            //define pre city current Temp
            int curTempPre = R.id.widget_city_current_temperature_pre;
            //define pre city high Temp
            int highTempPre = R.id.widget_city_high_temperature_pre;
            //define pre city low Temp
            int lowTempPre = R.id.widget_city_low_temperature_pre;
            //define pre city description
            int wetherDesPre = R.id.widget_city_weather_description_pre;
            //define pre city weather Icon
            int wetherIconPre = R.id.widget_city_weather_icon_pre;
            int seperatorHorizonalPre = R.id.widget_weather_seperator_horizonal_pre;
            int seperatorPre = R.id.widget_weather_seperator_pre;

            // These ids live in ani_layout, so in this branch the city name and weather fields are
            // set on aniViews rather than on views.
            setCityNameTextView(context, dispInfo, cityNameId, aniViews);

            setCityNameTextView(context, preDispInfo, cityNamePre, aniViews);

            setWeatherTextView(context, dispInfo, curTemp, highTemp, lowTemp,
                    wetherDes, wetherIcon, seperatorHorizonal, seperator, aniViews, isThemeChanged);

            setWeatherTextView(context, preDispInfo, curTempPre, highTempPre, lowTempPre, wetherDesPre,
                    wetherIconPre, seperatorHorizonalPre, seperatorPre, aniViews, isThemeChanged);
            views.addView(R.id.widget_weather_info_ani, aniViews);
        } else {
            setCityNameTextView(context, dispInfo, cityNameId, views);

            setWeatherTextView(context, dispInfo, curTemp, highTemp, lowTemp,
                    wetherDes, wetherIcon, seperatorHorizonal, seperator, views, isThemeChanged);
        }
    }

    /**
     * Picks which day's figures to show as current and writes them into tempInfo. It counts whole
     * days between the report's observation time and the value WeatherUtils.getStartTime gives for
     * now. For example, a report two days old gives difDate 2, so forecast slot 2's condition and
     * temperatures become the current ones.
     */
    private WeatherInfo updateWeatherInfo(WeatherInfo tempInfo, WeatherInfo curWeatherInfo) {
        long systemDate = WeatherUtils.getStartTime(System.currentTimeMillis());
        long weatherDate = WeatherUtils.getObservationTime(tempInfo.getCurrentDate());
        // An observation time of 0 leaves the info unchanged.
        if (weatherDate != 0) {
            // A report dated after the present day is blanked: condition 0 and empty temperatures.
            // setWeatherTextView then clears the fields and shows the default icon.
            if (systemDate < weatherDate) {
                tempInfo = updateCurrentWeatherInfo(tempInfo, 0, "","","");
                return tempInfo;
            }
            // Integer division truncates to whole 86,400,000 ms days; a gap of 36 hours gives 1.
            long difDate = (systemDate - weatherDate) / (24 * 60 * 60 * 1000);
            switch ((int)difDate) {
                case 0:
                    // Same day: live current conditions replace the stored ones when
                    // curWeatherInfo is given. When it is null, the stored values stay.
                    if (curWeatherInfo != null) {
                        tempInfo = updateCurrentWeatherInfo(tempInfo, curWeatherInfo.getCurrentConditionImg(),
                                curWeatherInfo.getCurrentTemp(), curWeatherInfo.getCurrentTempMin(),
                                curWeatherInfo.getCurrentTempMax());
                    }
                    break;
                case 1:
                    tempInfo = updateCurrentWeatherInfo(tempInfo, tempInfo.getForecastCondition1(),
                            tempInfo.getForecastTempMin1(), tempInfo.getForecastTempMin1(), tempInfo.getForecastTempMax1());
                    break;
                case 2:
                    tempInfo = updateCurrentWeatherInfo(tempInfo, tempInfo.getForecastCondition2(),
                            tempInfo.getForecastTempMin2(), tempInfo.getForecastTempMin2(), tempInfo.getForecastTempMax2());
                    break;
                case 3:
                    tempInfo = updateCurrentWeatherInfo(tempInfo, tempInfo.getForecastCondition3(),
                            tempInfo.getForecastTempMin3(), tempInfo.getForecastTempMin3(), tempInfo.getForecastTempMax3());
                    break;
                case 4:
                    tempInfo = updateCurrentWeatherInfo(tempInfo, tempInfo.getForecastCondition4(),
                            tempInfo.getForecastTempMin4(), tempInfo.getForecastTempMin4(), tempInfo.getForecastTempMax4());
                    break;
                // Five or more days old: only the current temperature is emptied, and the display
                // code treats that as having no data.
                default:
                    tempInfo.setCurrentTemp("");
                    break;
            }
        }
        return tempInfo;
    }

    /**
     * Overwrites the four display fields of info and returns the same object, so callers see the
     * change through both references.
     */
    private WeatherInfo updateCurrentWeatherInfo(WeatherInfo info, int condition,
            String curtemp, String tempMin, String tempMax) {
        info.setCurrentConditionImg(condition);
        info.setCurrentTemp(curtemp);
        info.setCurrentTempMin(tempMin);
        info.setCurrentTempMax(tempMax);
        return info;
    }

    /**
     * Matching of the city name is case-insensitive. A null city name would throw here.
     */
    private void setCityNameTextView(Context context, WeatherInfo cityInfo, int cityNameId, RemoteViews views) {
        String defLocateError = context.getString(R.string.weather_add_city_text);
        String defLocating = context.getString(R.string.weather_default_location);
        if(cityInfo.getCityName().equalsIgnoreCase("Unknown")) {
            views.setTextViewText(cityNameId, defLocateError);
        } else if(cityInfo.getCityName().equalsIgnoreCase("auto location")) {
            views.setTextViewText(cityNameId, defLocating);
        } else {
            views.setTextViewText(cityNameId, cityInfo.getCityName());
        }
    }

    /**
     * Sets the status line: the report time when the report is from the same day, otherwise a
     * count of days ago or later. A report one day old shows the day_ago string alone; one three
     * days old shows "3" followed by the days_ago string.
     */
    private void setUpdateTimeTextView(Context context, WeatherInfo cityInfo, RemoteViews views, boolean isThemeChanged) {
        String defRefresh = context.getString(R.string.refresh_error);
        String oneDayAgo =  context.getString(R.string.day_ago);
        String daysAgo = context.getString(R.string.days_ago);
        String oneDayLater = context.getString(R.string.day_later);
        String daysLater = context.getString(R.string.days_later);
        if (!cityInfo.getCityName().equalsIgnoreCase("Unknown")) {
            // An empty current temperature shows the refresh-error text. updateWeatherInfo sets
            // that empty value for reports that are dated ahead or are five or more days old.
            if("".equals(cityInfo.getCurrentTemp())){
                views.setTextViewText(R.id.weather_update_textview, defRefresh);
                return;
            }
            //compute the offset from today
            long systemDate = WeatherUtils.getStartTime(System.currentTimeMillis());
            long reportTime = cityInfo.getReportTime();

            long weatherDate = WeatherUtils.getObservationTime(cityInfo.getCurrentDate());
            if (weatherDate == systemDate) {
                views.setTextViewText(R.id.weather_update_textview, WeatherUtils.formatTime(
                        context, reportTime));
            } else if (weatherDate < systemDate) {
                // Same truncating day count as in updateWeatherInfo.
                int difDate = (int) ((systemDate - weatherDate) / (24 * 60 * 60 * 1000));
                if (difDate == 1) {
                    views.setTextViewText(R.id.weather_update_textview, oneDayAgo);
                } else {
                    views.setTextViewText(R.id.weather_update_textview,
                            difDate + daysAgo);
                }
            } else {
                int difDate = (int) ((weatherDate - systemDate) / (24 * 60 * 60 * 1000));
                if (difDate == 1) {
                    views.setTextViewText(R.id.weather_update_textview, oneDayLater);
                } else {
                    views.setTextViewText(R.id.weather_update_textview,
                            difDate + daysLater);
                }
            }
        } else {
            views.setTextViewText(R.id.weather_update_textview, defRefresh );
        }
    }

    /**
     * Writes the temperatures, description and icon for one city into the given ids. The condition
     * index must be valid for both icon tables and for the description array, or the lookup
     * throws.
     */
    private void setWeatherTextView(Context context, WeatherInfo cityInfo,
            int curTempId, int highTempId, int lowTempId, int wetherDesId,
            int wetherIconId, int seperatorHorizonalId, int seperatorId,
            RemoteViews views, boolean isThemeChanged) {
        String degree = context.getString(R.string.degree);
        String[] weatherStateDescriptions = context.getResources()
                .getStringArray(R.array.weather_info_description);

        // Data is shown only for a known city whose current temperature is non-empty.
        if (!cityInfo.getCityName().equalsIgnoreCase("Unknown") && !"".equals(cityInfo.getCurrentTemp())) {
            views.setTextViewText(curTempId, cityInfo.getCurrentTemp() + degree);
            views.setTextViewText(highTempId, cityInfo.getCurrentTempMax() + degree);
            views.setTextViewText(lowTempId, cityInfo.getCurrentTempMin() + degree);
            views.setTextViewText(wetherDesId, weatherStateDescriptions[cityInfo.getCurrentConditionImg()]);
            // Themed mode sets a bitmap loaded by name through Utils. Otherwise the icon is set as
            // a resource id by invoking setImageResource on the remote view.
            if(isThemeChanged) {
                views.setImageViewBitmap(wetherIconId, Utils.getBitmapDrawable(context,
                        weatherConditionImgs[cityInfo.getCurrentConditionImg()]));
            } else {
                views.setInt(wetherIconId, "setImageResource",
                        weatherConditionDrawables[cityInfo.getCurrentConditionImg()]);
            }
            views.setViewVisibility(seperatorHorizonalId, View.VISIBLE);
            views.setViewVisibility(seperatorId, View.VISIBLE);
        } else {
            views.setTextViewText(curTempId, "");
            views.setTextViewText(highTempId, "");
            views.setTextViewText(lowTempId, "");
            views.setTextViewText(wetherDesId, "");
            // INVISIBLE rather than GONE keeps the separators' space, so the layout does not shift
            // while data is missing.
            views.setViewVisibility(seperatorHorizonalId, View.INVISIBLE);
            views.setViewVisibility(seperatorId, View.INVISIBLE);
            if(isThemeChanged){
                views.setImageViewBitmap(wetherIconId, Utils.getBitmapDrawable(context,
                        weatherConditionImgs[0]));
            } else {
                views.setInt(wetherIconId, "setImageResource",
                        weatherConditionDrawables[0]);
            }
        }
    }

    /**
     * Runs when the last instance is removed. It stops the weather service and asks, by broadcast,
     * for automatic refresh to be cancelled.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // when all widgets are removed
        context.stopService(new Intent(context, WeatherService.class));
        cancelRefresh(context);
    }

    private void cancelRefresh(Context context) {
        Intent intent = new Intent();
        intent.setAction("zte_weather_cancel_auto_refresh");
        context.sendBroadcast(intent);
    }

    /**
     * Runs when the first instance is added. The config check comes before the broadcast that
     * schedules the next refresh.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        ExtendConfigHelper.Check(context);
        Intent intent = new Intent();
        intent.setAction("zte_weather_set_next_refreshtime");
        context.sendBroadcast(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds){
        super.onDeleted(context,appWidgetIds);
    }

    /**
     * Builds the clock, weekday, date and day-progress bar from one Calendar reading, so every
     * part shows the same instant. mDate equals now, because clear() only resets fields before
     * setTimeInMillis.
     */
    void updateTime(Context context, RemoteViews views, boolean iSThemeChanged) {
        final long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeInMillis(now);
        final long mDate = calendar.getTimeInMillis();
        final int mWeek = calendar.get(Calendar.DAY_OF_WEEK);
        final int mMinute = calendar.get(Calendar.MINUTE);
        int mAmPm;
        int mHour;

        // In 24-hour mode, HOUR_OF_DAY gives 0 to 23 and mAmPm is -1, which updateAmPm never
        // reads. In 12-hour mode, HOUR gives 0 to 11 and AM_PM gives 0 or 1.
        if (is24Hour(context)) {
            mHour = calendar.get(Calendar.HOUR_OF_DAY);
            mAmPm = -1;
        } else {
            mHour = calendar.get(Calendar.HOUR);
            mAmPm = calendar.get(Calendar.AM_PM);
        }
        Log.d("haha", "WeatherWidget update  AmPm=" + mAmPm + ",  Hour=" + mHour + ",  Minute=" + mMinute);
        updateWeek(context, views, mWeek);
        updateHour(context, views, mHour, iSThemeChanged);
        updateMin(context, views, mMinute, iSThemeChanged);
        updateAmPm(context, views, mAmPm, iSThemeChanged);
        updateDate(context, views, mDate);
        // Progress uses HOUR_OF_DAY whatever the clock mode, so it counts minutes since midnight.
        // At 12:00, 720 minutes give 100 × 720 / 1440 = 50, plus 4, so 54.
        final long nowTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + mMinute;
        final int progress = (int) (100L * nowTime / (float) (24 * 60) + 4);
        views.setProgressBar(R.id.beetle_progressbar, 100, progress, false);
        // In themed mode the progress bar is hidden, although its value is still set.
        if (iSThemeChanged) {
            views.setViewVisibility(R.id.beetle_progressbar, View.INVISIBLE);
        }
    }

    /**
     * Splits the hour into two digit images. In 12-hour mode, HOUR is 0 for both midnight and noon
     * and is shown as digits 1 and 2, so 12. In 24-hour mode, 0 shows 00 and 17 gives digits 1 and
     * 7.
     */
    private void updateHour(Context context, RemoteViews views, int hour, boolean iSThemeChanged) {
        final int hourLeftNum;
        final int hourRightNum;

        if(hour == 0 && !is24Hour(context)) {
            hourLeftNum = 1;
            hourRightNum = 2;
        } else {
            hourLeftNum = hour / 10;
            hourRightNum = hour % 10;
        }
        if(iSThemeChanged) {
            views.setImageViewBitmap(R.id.weather_clock_hour_left_up_second,
                    Utils.getBitmapDrawable(context, clockImgs[hourLeftNum]));
            views.setImageViewBitmap(R.id.weather_clock_hour_right_up_second,
                    Utils.getBitmapDrawable(context, clockImgs[hourRightNum]));
            // The colon image is replaced only in themed mode; otherwise the layout's own image
            // stays.
            views.setImageViewBitmap(R.id.weather_clock_colon_up_second,
                    Utils.getBitmapDrawable(context, "weather_time_seperator"));
        } else {
            views.setInt(R.id.weather_clock_hour_left_up_second, "setImageResource",
                    clockDrawables[hourLeftNum]);
            views.setInt(R.id.weather_clock_hour_right_up_second, "setImageResource",
                    clockDrawables[hourRightNum]);
        }
    }

    private void updateMin(Context context, RemoteViews views, int minute, boolean iSThemeChanged) {
        // minute runs from 0 to 59, so both digits fall within the 0-to-9 digit tables; 7 gives 0
        // and 7.
        final int minLeftNum = minute / 10;
        final int minRightNum = minute % 10;

        if(iSThemeChanged) {
            views.setImageViewBitmap(R.id.weather_clock_min_left_up_second,
                    Utils.getBitmapDrawable(context, clockImgs[minLeftNum]));
            views.setImageViewBitmap(R.id.weather_clock_min_right_up_second,
                    Utils.getBitmapDrawable(context, clockImgs[minRightNum]));
        } else {
            views.setInt(R.id.weather_clock_min_left_up_second, "setImageResource",
                    clockDrawables[minLeftNum]);
            views.setInt(R.id.weather_clock_min_right_up_second, "setImageResource",
                    clockDrawables[minRightNum]);
        }
    }

    /**
     * am comes from Calendar.AM_PM, 0 for AM and 1 for PM. In 12-hour mode any other value keeps
     * the existing text but still makes the label visible.
     */
    private void updateAmPm(Context context, RemoteViews views, int am, boolean iSThemeChanged) {
        if (is24Hour(context)) {
            views.setViewVisibility(R.id.weather_clock_ampm_second, View.INVISIBLE);
        } else {
            String AM = context.getString(R.string.weather_AM);
            String PM = context.getString(R.string.weather_PM);
            if (am == 0) {
                views.setTextViewText(R.id.weather_clock_ampm_second, AM);
            } else if (am == 1) {
                views.setTextViewText(R.id.weather_clock_ampm_second, PM);
            }
            views.setViewVisibility(R.id.weather_clock_ampm_second, View.VISIBLE);
        }
    }

    /**
     * Formats with the user's system date format; a zero date leaves the text empty.
     */
    private void updateDate(Context context, RemoteViews views, long date) {
        String dateDisplay = "";
        if (date != 0) {
            DateFormat dateFormat = android.text.format.DateFormat
                    .getDateFormat(context);
            dateDisplay = dateFormat.format(new Date(date));
        }
        views.setTextViewText(R.id.widget_city_date, dateDisplay);
    }

    private void updateWeek(Context context, RemoteViews views, int week) {
        String[] weeks = context.getResources().getStringArray(
                R.array.weather_widget_week);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the week string array needs seven
        // entries starting with Sunday.
        views.setTextViewText(R.id.widget_city_week, weeks[week - 1]);
    }

    private boolean is24Hour(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * Entry point for a full redraw. It builds a fresh RemoteViews from the widget layout and
     * fills it completely before pushing. In landscape orientation nothing is built or pushed, so
     * the widget keeps its last content.
     */
    void performUpdate(Context context, WeatherInfo cityInfo,
            WeatherInfo curInfo, WeatherInfo preCityInfo, WeatherInfo preCurInfo,
            String requestUri, boolean animFlag, boolean isThemeChanged,
            ArrayList<Integer> textColor, int[] appWidgetIds) {

        final RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.typeb_weather_widget);
        Configuration cfg = context.getResources().getConfiguration();
        if(cfg.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            SharedPreferences settings = context.getSharedPreferences(
                    "WeatherSetting", Context.MODE_PRIVATE);
            // The located city id is null when none is stored. setRefreshIntent then treats every
            // city as a non-located one.
            String locationCityId = settings.getString("weatherLocationCityId", null);
            int defUnit = AlmostNexusSettingsHelper.getDefaultUnit(context);
            // The unit falls back to the default from AlmostNexusSettingsHelper when none is
            // saved. Here it only feeds the web link.
            int unit = settings.getInt("unit", defUnit);

            // Theme images and colors are applied first. In that case textColor must hold at least
            // ten colors, read by index 0 to 9.
            if (isThemeChanged) {
                startThemeChange(views, context, textColor);
            }
            updateTime(context, views, isThemeChanged);
            updateWidgetView(context, views, cityInfo, curInfo, preCityInfo,
                    preCurInfo, unit, animFlag, isThemeChanged);
            linkButtons(context, views, cityInfo,  requestUri,locationCityId, unit);
            pushUpdate(context, appWidgetIds, views);
        }
    }

    /**
     * Replaces the background, refresh and separator images with bitmaps loaded by name, then
     * applies the text colors by index. Each previous-city view shares its color with its
     * current-city twin; for example, index 5 colors both high temperatures.
     */
    void startThemeChange(RemoteViews views, Context context,
            ArrayList<Integer> textColor) {
        views.setImageViewBitmap(R.id.weather_widget_bg,
                Utils.getBitmapDrawable(context, "weather_widget_bg"));
        views.setImageViewBitmap(R.id.weather_update_icon,
                Utils.getBitmapDrawable(context, "weather_update_normal"));
        views.setImageViewBitmap(R.id.widget_update_icon_bg,
                Utils.getBitmapDrawable(context, "weather_update_bg"));
        views.setImageViewBitmap(R.id.widget_weather_seperator,
                Utils.getBitmapDrawable(context, "weather_seperator"));
        views.setImageViewBitmap(R.id.widget_weather_seperator_horizonal,
                Utils.getBitmapDrawable(context, "weather_seperator_horizonal"));
        views.setImageViewBitmap(R.id.widget_weather_seperator_pre,
                Utils.getBitmapDrawable(context, "weather_seperator"));
        views.setImageViewBitmap(R.id.widget_weather_seperator_horizonal_pre,
                Utils.getBitmapDrawable(context, "weather_seperator_horizonal"));
        views.setTextColor(R.id.weather_clock_ampm_second, textColor.get(0).intValue());
        views.setTextColor(R.id.widget_city_date, textColor.get(1).intValue());
        views.setTextColor(R.id.widget_city_week, textColor.get(2).intValue());
        views.setTextColor(R.id.accuweather_uri, textColor.get(3).intValue());
        views.setTextColor(R.id.weather_update_textview, textColor.get(4).intValue());
        views.setTextColor(R.id.widget_city_high_temperature, textColor.get(5).intValue());
        views.setTextColor(R.id.widget_city_high_temperature_pre, textColor.get(5).intValue());
        views.setTextColor(R.id.widget_city_low_temperature, textColor.get(6).intValue());
        views.setTextColor(R.id.widget_city_low_temperature_pre, textColor.get(6).intValue());
        views.setTextColor(R.id.widget_city_current_temperature, textColor.get(7).intValue());
        views.setTextColor(R.id.widget_city_current_temperature_pre, textColor.get(7).intValue());
        views.setTextColor(R.id.widget_city_name, textColor.get(8).intValue());
        views.setTextColor(R.id.widget_city_name_pre, textColor.get(8).intValue());
        views.setTextColor(R.id.widget_city_weather_description, textColor.get(9).intValue());
        views.setTextColor(R.id.widget_city_weather_description_pre, textColor.get(9).intValue());
    }

    /**
     * With null ids, every instance of this provider class is updated through its component name;
     * otherwise only the given ids are updated.
     */
    private void pushUpdate(Context context, int[] appWidgetIds,
            RemoteViews views) {

        AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
        if(appWidgetIds != null){
            appWidgetManger.updateAppWidget(appWidgetIds, views);
        } else {
            ComponentName componentName = new ComponentName(context, this.getClass());
            appWidgetManger.updateAppWidget(componentName, views);
        }
    }

    /**
     * Shows the spinner and hides the refresh icon while a refresh runs, and does the reverse when
     * it ends. GONE removes the hidden one from the layout.
     */
    void performRefreshButtomUpdate(Context context, boolean isStart, int[] appWidgetIds){
        final RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.typeb_weather_widget);
        if (isStart) {
            views.setViewVisibility(R.id.update_icon_progressbar, View.VISIBLE);
            views.setViewVisibility(R.id.weather_update_icon, View.GONE);
        } else {
            views.setViewVisibility(R.id.weather_update_icon, View.VISIBLE);
            views.setViewVisibility(R.id.update_icon_progressbar, View.GONE);
        }
        pushUpdate(context, appWidgetIds, views);
    }
}
