/*
 * Binds each row of a weather cursor into a list item that shows one city's current conditions and
 * a four-day forecast. newView inflates the row layout, then bindView reads fixed column positions
 * into a WeatherInfo. bindView also works out a relative refresh label by comparing the
 * observation date with the start time of today, then fills or clears every view depending on
 * which values are empty. Condition codes from the cursor index two drawable tables and a
 * description string array in parallel. The temperature unit comes from the "unit" preference,
 * falls back to a helper default, and is appended to every temperature shown.
 */
package com.talletia.appwidget.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows are drawn only from cursor column positions, so the cursor handed in must use the column
 * order that bindView assumes.
 */
public class WeatherAdapter extends CursorAdapter {
    /**
     * Private preference store named "WeatherSetting", opened once in the constructor and read on
     * every bind for the unit choice.
     */
    private SharedPreferences sharedPreference;

    /**
     * Indexed directly by the condition code from column 4, so only codes 0 to 44 (45 entries) are
     * valid. Any other code throws ArrayIndexOutOfBoundsException. Entries stay in the same order
     * as forecastConditionImgs, and weather_info_description is read with the same index.
     */
    private static final int[] currentConditionImgs = {
            R.drawable.cloud_bg, R.drawable.sunny_bg, R.drawable.sunny_bg, R.drawable.cloud_bg, 
            R.drawable.cloud_bg, R.drawable.sunny_bg, R.drawable.cloud_bg, R.drawable.cloud_bg,
            R.drawable.dreary_am_pm_bg, R.drawable.sunny_bg, R.drawable.sunny_bg,
            R.drawable.fog_am_pm_bg, R.drawable.shower_bg, R.drawable.shower_bg,
            R.drawable.shower_bg, R.drawable.thunderstorms_am_pm_bg, R.drawable.thunderstorms_am_pm_bg,
            R.drawable.shower_bg, R.drawable.rain_am_pm_bg, R.drawable.snow_bg,
            R.drawable.snow_bg, R.drawable.snow_bg, R.drawable.snow_bg, R.drawable.snow_bg,
            R.drawable.ice_am_pm_bg, R.drawable.sleet_am_pm_bg, R.drawable.freezing_rain_am_pm_bg,
            R.drawable.sunny_bg, R.drawable.sunny_bg, R.drawable.sleet_am_pm_bg,
            R.drawable.sunny_bg, R.drawable.hazy_bg, R.drawable.hazy_bg,
            R.drawable.sunny_bg, R.drawable.sunny_bg, R.drawable.cloud_bg,
            R.drawable.cloud_bg, R.drawable.hazy_bg, R.drawable.cloud_bg, 
            R.drawable.thunderstorms_am_pm_bg, R.drawable.shower_bg, R.drawable.thunderstorms_am_pm_bg, 
            R.drawable.thunderstorms_am_pm_bg, R.drawable.snow_bg, R.drawable.snow_bg
    };

    /**
     * Drawables for the four forecast slots, looked up with the codes from columns 8, 12, 19 and
     * 23, so those codes must also fall in 0 to 44.
     */
    private static final int[] forecastConditionImgs = {
            R.drawable.weather_cloudy, R.drawable.weather_sunny, R.drawable.weather_sunny, R.drawable.weather_cloudy,
            R.drawable.weather_cloudy, R.drawable.weather_sunny, R.drawable.weather_cloudy, R.drawable.weather_cloudy,
            R.drawable.weather_dreary_am_pm, R.drawable.weather_sunny, R.drawable.weather_sunny,
            R.drawable.weather_fog_am_pm, R.drawable.weather_shower, R.drawable.weather_shower,
            R.drawable.weather_shower, R.drawable.weather_thunderstorms_am_pm, R.drawable.weather_thunderstorms_am_pm,
            R.drawable.weather_shower, R.drawable.weather_rain_am_pm, R.drawable.weather_snow,
            R.drawable.weather_snow, R.drawable.weather_snow, R.drawable.weather_snow, R.drawable.weather_snow,
            R.drawable.weather_ice_am_pm, R.drawable.weather_sleet_am_pm, R.drawable.weather_freezing_rain_am_pm,
            R.drawable.weather_sunny, R.drawable.weather_sunny, R.drawable.weather_sleet_am_pm,
            R.drawable.weather_sunny, R.drawable.weather_hazy, R.drawable.weather_hazy,
            R.drawable.weather_sunny, R.drawable.weather_sunny, R.drawable.weather_cloudy,
            R.drawable.weather_cloudy, R.drawable.weather_hazy, R.drawable.weather_cloudy, 
            R.drawable.weather_thunderstorms_am_pm, R.drawable.weather_shower, R.drawable.weather_thunderstorms_am_pm, 
            R.drawable.weather_thunderstorms_am_pm, R.drawable.weather_snow, R.drawable.weather_snow
    };

    /**
     * Weekday labels, reloaded from resources on every bind and indexed modulo 7, so the array
     * needs at least seven entries.
     */
    private String[] weekArray;
    /**
     * Kept across binds: passed into WeatherUtils.getObservationDate and replaced by its result,
     * from which entries 1 to 4 are read as the forecast dates.
     */
    private ArrayList<String> dateArray;
    /**
     * Unit suffix for temperatures, rewritten at the start of each bind from the stored preference
     * before any text uses it.
     */
    private String tempUnit = "";

    /**
     * Only the preference store is opened here; all row state is set later in bindView.
     */
    public WeatherAdapter(Context context, Cursor c) {
        super(context, c);
        sharedPreference = context.getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE);
    }

    /**
     * Called for each visible row, with the cursor already moved to that row, so getPosition tells
     * which list row is being drawn.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every label is reread from resources on each bind, so a locale change shows up on the
        // next bind without rebuilding the adapter.
        String degree = context.getString(R.string.degree);
        String speedUnit = context.getString(R.string.unit_speed);
        String visibilityUnit = context.getString(R.string.unit_visibility);
        // Prefixes get a trailing space so the value that follows is not glued to the label, e.g.
        // the label plus " " plus "3".
        String refreshTime = context.getString(R.string.weather_refresh_time) + " ";
        String dayAgo = context.getString(R.string.day_ago);
        String daysAgo = context.getString(R.string.days_ago);
        String dayLater = context.getString(R.string.day_later);
        String daysLater = context.getString(R.string.days_later);
        String weatherAppTemp = context.getString(R.string.weather_app_temp) + " ";
        String weatherWindSpeed = context.getString(R.string.weather_wind_speed) + " ";
        String weatherVisibility = context.getString(R.string.weather_visibility) + " ";
        String weatherHumidity = context.getString(R.string.weather_humidity) + " ";
        String weatherUv = context.getString(R.string.weather_uv) + " ";
        // Two-entry array: index 0 is used when the stored unit is 0, index 1 for any other value.
        String[] weatherUnit = context.getResources().getStringArray(R.array.temperature_unit_strings);
        String[] weatherState = context.getResources()
                .getStringArray(R.array.weather_info_description);
        String invalidCityNum = context.getString(R.string.weather_invalid);
        String noCityDescription = context.getString(R.string.weather_add_city_text);
        String autoLocationDescription = context.getString(R.string.weather_default_location);
        weekArray = context.getResources().getStringArray(R.array.week_strings);
        String[] uvIntensity = context.getResources().getStringArray(R.array.uv_strings);
        
        // The helper default applies only when no "unit" has been saved in the "WeatherSetting"
        // store.
        int defaultUnit = AlmostNexusSettingsHelper.getDefaultUnit(context);
        int unitIndex = sharedPreference.getInt("unit", defaultUnit);
        // Any non-zero unitIndex, not just 1, selects the second unit string.
        if (unitIndex == 0) {
            tempUnit = weatherUnit[0];
        } else {
            tempUnit = weatherUnit[1];
        }

        // The holder is built fresh on each bind and never attached to the view, so every lookup
        // below runs again on each bind.
        ViewHolder holder = new ViewHolder();
        holder.defaultCityTag = (ImageView) view.findViewById(R.id.DefaultCityTag);
        holder.weatherConditionImg = (ImageView) view.findViewById(R.id.WeatherConditionImg);
        holder.recentTempView = (TextView) view.findViewById(R.id.RecentTemp);
        holder.highLowTempView = (TextView) view.findViewById(R.id.HighLowTemp);
        holder.highLowTempView2 = (TextView) view.findViewById(R.id.HighLowTemp2);
        holder.cityNameView = (TextView) view.findViewById(R.id.CityName);
        holder.weatherStatusView = (TextView) view.findViewById(R.id.WeatherStatus);
        holder.refreshTimeView = (TextView) view.findViewById(R.id.updataTime);

        holder.appTempView = (TextView) view.findViewById(R.id.AppTemp);
        holder.windSpeedView = (TextView) view.findViewById(R.id.WindSpeed);
        holder.visibilityView = (TextView) view.findViewById(R.id.Visibility);
        holder.humidityView = (TextView) view.findViewById(R.id.Humidity);
        holder.uVRadiationView = (TextView) view.findViewById(R.id.UVRadiation);

        // The four day containers reuse the same child IDs, so each lookup is scoped to its own
        // container; a search from the row root would find only one set.
        holder.day1WeatherView = (LinearLayout) view.findViewById(R.id.Day1Weather);
        holder.dayOfFutureWeekView1 = (TextView) holder.day1WeatherView
                .findViewById(R.id.DayOfFutureWeek);
        holder.futureIconView1 = (ImageView) holder.day1WeatherView.findViewById(R.id.FutureIcon);
        holder.futureTemperatureView1 = (TextView) holder.day1WeatherView
                .findViewById(R.id.FutureTemperature);

        holder.day2WeatherView = (LinearLayout) view.findViewById(R.id.Day2Weather);
        holder.dayOfFutureWeekView2 = (TextView) holder.day2WeatherView
                .findViewById(R.id.DayOfFutureWeek);
        holder.futureIconView2 = (ImageView) holder.day2WeatherView.findViewById(R.id.FutureIcon);
        holder.futureTemperatureView2 = (TextView) holder.day2WeatherView
                .findViewById(R.id.FutureTemperature);

        holder.day3WeatherView = (LinearLayout) view.findViewById(R.id.Day3Weather);
        holder.dayOfFutureWeekView3 = (TextView) holder.day3WeatherView
                .findViewById(R.id.DayOfFutureWeek);
        holder.futureIconView3 = (ImageView) holder.day3WeatherView.findViewById(R.id.FutureIcon);
        holder.futureTemperatureView3 = (TextView) holder.day3WeatherView
                .findViewById(R.id.FutureTemperature);

        holder.day4WeatherView = (LinearLayout) view.findViewById(R.id.Day4Weather);
        holder.dayOfFutureWeekView4 = (TextView) holder.day4WeatherView
                .findViewById(R.id.DayOfFutureWeek);
        holder.futureIconView4 = (ImageView) holder.day4WeatherView.findViewById(R.id.FutureIcon);
        holder.futureTemperatureView4 = (TextView) holder.day4WeatherView
                .findViewById(R.id.FutureTemperature);   
        
        // Every write to the views sits inside this check, so a null cursor leaves the row as it
        // was.
        if (cursor != null) {
            // Column 31 marks the default city; the value 1 picks the default variants of the tag
            // icon below.
            int defFlag = cursor.getInt(31);
            WeatherInfo wInfo = new WeatherInfo();
            String cityId = cursor.getString(2);
            String usualLocation = cursor.getString(1);
            // The displayed name is derived from the city id in column 2 together with the
            // usual-location text in column 1, and the checks for "Unknown" and "auto location"
            // below use this result.
            String cityName = WeatherUtils.UsualLocationToCityName(context, cityId, usualLocation);
            wInfo.setCityName(cityName);
            wInfo.setCurrentAppTemp(cursor.getString(26));
            wInfo.setCurrentConditionImg(cursor.getInt(4));
            wInfo.setCurrentHumidity(cursor.getString(29));
            wInfo.setCurrentConditionText(cursor.getString(17));
            wInfo.setCurrentTemp(cursor.getString(5));
            wInfo.setCurrentTempMax(cursor.getString(16));
            wInfo.setCurrentTempMin(cursor.getString(15));
            wInfo.setCurrentUV(cursor.getString(30));
            wInfo.setCurrentVisibility(cursor.getString(28));
            wInfo.setCurrentWindSpeed(cursor.getString(27));
            // Forecast columns come in groups per day: condition 8, 12, 19, 23; minimum 9, 13, 20,
            // 24; maximum 10, 14, 21, 25.
            wInfo.setForecastCondition1(cursor.getInt(8));
            wInfo.setForecastCondition2(cursor.getInt(12));
            wInfo.setForecastCondition3(cursor.getInt(19));
            wInfo.setForecastCondition4(cursor.getInt(23));
            wInfo.setForecastTempMax1(cursor.getString(10));
            wInfo.setForecastTempMax2(cursor.getString(14));
            wInfo.setForecastTempMax3(cursor.getString(21));
            wInfo.setForecastTempMax4(cursor.getString(25));
            wInfo.setForecastTempMin1(cursor.getString(9));
            wInfo.setForecastTempMin2(cursor.getString(13));
            wInfo.setForecastTempMin3(cursor.getString(20));
            wInfo.setForecastTempMin4(cursor.getString(24));
            // Column 3 is the report time, later formatted as the refresh time when the
            // observation falls on today.
            wInfo.setReportTime(cursor.getLong(3));
            wInfo.setCurrentDate(cursor.getString(32));
            wInfo.setCurrentWeek(cursor.getString(33));
            long lastUpdateTime = wInfo.getReportTime();
            // Day differences are measured from this start time, not from the current time, so a
            // report from earlier today gives a gap under one day.
            long startUpdateTime = WeatherUtils.getStartTime(System.currentTimeMillis());
            // An observation time of 0 is taken as unknown, and the refresh label is then left
            // blank.
            long observationTime = WeatherUtils.getObservationTime(wInfo.getCurrentDate());
            // Entries 1 to 4 of the returned list are read below, so it must hold at least five
            // dates.
            dateArray = WeatherUtils.getObservationDate(dateArray, observationTime);
            int observationDay = WeatherUtils.getWeekIndex(observationTime);
            // Weekday index wraps at seven. For example, observationDay 5 plus 3 gives 8 % 7 = 1,
            // so weekArray[1]. A negative observationDay would give a negative index.
            wInfo.setForecastWeek1(dateArray.get(1) + " " + weekArray[(observationDay + 1) % 7]);
            wInfo.setForecastWeek2(dateArray.get(2) + " " + weekArray[(observationDay + 2) % 7]);
            wInfo.setForecastWeek3(dateArray.get(3) + " " + weekArray[(observationDay + 3) % 7]);
            wInfo.setForecastWeek4(dateArray.get(4) + " " + weekArray[(observationDay + 4) % 7]);

            // day stays 0 unless the observation date differs from today; it is passed to
            // updateView either way.
            int day = 0; 
            int cursorPosition = cursor.getPosition();
            // Four tag icons: the first row (position 0) gets the location variant, and defFlag
            // chooses between the default and plain variants.
            if (defFlag == 1) {
                if (cursorPosition == 0) {
                    holder.defaultCityTag.setImageResource(R.drawable.ic_default_location_city);
                } else {
                    holder.defaultCityTag.setImageResource(R.drawable.ic_default_city);
                }
            } else {
                if (cursorPosition == 0) {
                    holder.defaultCityTag.setImageResource(R.drawable.ic_location_city);
                } else {
                    holder.defaultCityTag.setImageResource(R.drawable.ic_city);
                }
            }
            // Names are matched without regard to case. Only the "Unknown" row hides the tag.
            if (wInfo.getCityName().equalsIgnoreCase("Unknown")) {
                holder.cityNameView.setText(noCityDescription);
                holder.defaultCityTag.setVisibility(View.GONE);
            } else if (wInfo.getCityName().equalsIgnoreCase("auto location")) {
                holder.cityNameView.setText(autoLocationDescription);
                holder.defaultCityTag.setVisibility(View.VISIBLE);
            } else {
                holder.cityNameView.setText(wInfo.getCityName());
                holder.defaultCityTag.setVisibility(View.VISIBLE);
            }
            if (observationTime == 0) {
                holder.refreshTimeView.setText("");
            } else if (observationTime < startUpdateTime) { 
                day = (int) ((startUpdateTime - observationTime) / (24 * 3600 * 1000));
                if (day == 1) {
                    holder.refreshTimeView.setText(refreshTime + dayAgo);
                } else if (day == 0) {
                    // A gap under 24 hours divides to 0, so the refresh label shows the formatted
                    // report time instead of a day count.
                    holder.refreshTimeView.setText(refreshTime + WeatherUtils.formatTime(context, lastUpdateTime));
                } else {
                    holder.refreshTimeView.setText(refreshTime + day + daysAgo);
                }
            } else if (observationTime > startUpdateTime) {
                day = -(int) ((observationTime - startUpdateTime) / (24 * 3600 * 1000));
                if (day == -1) {
                    holder.refreshTimeView.setText(refreshTime + dayLater);
                } else {
                    holder.refreshTimeView.setText(refreshTime + Math.abs(day) + daysLater);
                }
            } else {
                // Reached only when the observation time equals the start time exactly.
                holder.refreshTimeView.setText(refreshTime + WeatherUtils.formatTime(context, lastUpdateTime));
            }
            // The emptiness checks below read wInfo after this call, so whatever it leaves in
            // wInfo decides which views are filled.
            WeatherUtils.updateView(day, observationTime, wInfo, dateArray, weekArray);
            // A city without weather clears every weather view, so a reused view keeps nothing of
            // an earlier bind.
            if ("".equals(wInfo.getCurrentTemp()) && "".equals(wInfo.getForecastWeek1())
                    && "".equals(wInfo.getForecastWeek2()) && "".equals(wInfo.getForecastWeek3())
                    && "".equals(wInfo.getForecastWeek4())) {
                holder.weatherConditionImg.setImageDrawable(null);
                holder.weatherStatusView.setText("");
                holder.appTempView.setText("");
                holder.windSpeedView.setText("");
                holder.visibilityView.setText("");
                holder.humidityView.setText("");
                holder.uVRadiationView.setText("");
                holder.futureIconView1.setImageDrawable(null);
                holder.futureIconView2.setImageDrawable(null);
                holder.futureIconView3.setImageDrawable(null);
                holder.futureIconView4.setImageDrawable(null);
                holder.dayOfFutureWeekView1.setText("");
                holder.dayOfFutureWeekView2.setText("");
                holder.dayOfFutureWeekView3.setText("");
                holder.dayOfFutureWeekView4.setText("");
                holder.recentTempView.setText("");
                holder.highLowTempView.setText("");
                holder.highLowTempView2.setText("");
                holder.highLowTempView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.highLowTempView2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.futureTemperatureView1.setText("");
                holder.futureTemperatureView2.setText("");
                holder.futureTemperatureView3.setText("");
                holder.futureTemperatureView4.setText("");
            } else {
                // The condition image, status and detail lines are set when a current
                // temperature exists, and cleared when it is empty.
                if (!"".equals(wInfo.getCurrentTemp())) {
                    // The same code indexes both this table and weatherState a few lines down, so
                    // the image and the description stay in step.
                    holder.weatherConditionImg.setImageResource(currentConditionImgs[wInfo.getCurrentConditionImg()]);
                    holder.recentTempView.setText(wInfo.getCurrentTemp() + tempUnit);
                    holder.highLowTempView.setText(wInfo.getCurrentTempMax() + tempUnit);
                    holder.highLowTempView2.setText(wInfo.getCurrentTempMin() + tempUnit);
                    // Both min and max lines get a leading icon here; the clearing branches remove
                    // it with four nulls so a reused row shows no stale icon.
                    holder.highLowTempView.setCompoundDrawablesWithIntrinsicBounds(mContext
                            .getResources().getDrawable(R.drawable.ic_highest), null, null, null);
                    holder.highLowTempView2.setCompoundDrawablesWithIntrinsicBounds(mContext
                            .getResources().getDrawable(R.drawable.ic_minimum), null, null, null);
                    holder.weatherStatusView.setText(weatherState[wInfo.getCurrentConditionImg()]);
                    holder.appTempView.setText(weatherAppTemp + wInfo.getCurrentAppTemp() + tempUnit);
                    holder.windSpeedView.setText(weatherWindSpeed + wInfo.getCurrentWindSpeed() + " "
                            + speedUnit);
                    holder.visibilityView.setText(weatherVisibility + wInfo.getCurrentVisibility()
                            + " " + visibilityUnit);
                    // Humidity is shown as stored, with no unit appended, unlike wind speed and
                    // visibility.
                    holder.humidityView.setText(weatherHumidity + wInfo.getCurrentHumidity());
                    String uvIndexInfo = wInfo.getCurrentUV();
                    // An empty UV value clears the UV line. A non-numeric value makes parseInt
                    // throw NumberFormatException.
                    if (!"".equals(uvIndexInfo)) {
                        int uvIndex = Integer.parseInt(uvIndexInfo);
                        // The UV number is bucketed into five labels: below 3 is 0, 3 to 4 is 1, 5
                        // to 6 is 2, 7 to 8 is 3, 9 and up is 4. For example, 6 gives
                        // uvIntensity[2]; a negative value lands in bucket 0. uvIntensity needs at
                        // least five entries.
                        if (uvIndex < 3) {
                            uvIndex = 0;
                        } else if (uvIndex < 5) {
                            uvIndex = 1;
                        } else if (uvIndex < 7) {
                            uvIndex = 2;
                        } else if (uvIndex < 9) {
                            uvIndex = 3;
                        } else {
                            uvIndex = 4;
                        }
                        holder.uVRadiationView.setText(weatherUv + uvIntensity[uvIndex]);
                    } else {
                        holder.uVRadiationView.setText("");
                    }
                } else {
                    holder.weatherConditionImg.setImageDrawable(null);
                    holder.recentTempView.setText("");
                    holder.highLowTempView.setText("");
                    holder.highLowTempView2.setText("");
                    holder.highLowTempView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.highLowTempView2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.weatherStatusView.setText("");
                    holder.appTempView.setText("");
                    holder.windSpeedView.setText("");
                    holder.visibilityView.setText("");
                    holder.humidityView.setText("");
                    holder.uVRadiationView.setText("");
                }
                // The color is reapplied on every bind, even for labels that end up empty, so each
                // row draws them in the same color.
                int futureWeekColor = context.getResources().getColor(R.color.weather_homefuture_futureweek);
                holder.dayOfFutureWeekView1.setTextColor(futureWeekColor);
                // An empty low temperature clears the day's temperature, icon and day label.
                // Otherwise the text reads low/high, e.g. "12" + unit + "/" + "20" + unit.
                if ("".equals(wInfo.getForecastTempMin1())) {
                    holder.futureTemperatureView1.setText("");
                    holder.futureIconView1.setImageDrawable(null);
                    holder.dayOfFutureWeekView1.setText("");
                } else {
                    // Only the minimum is tested for emptiness, so an empty maximum still prints
                    // as just the unit after the slash.
                    holder.futureIconView1.setImageResource(forecastConditionImgs[wInfo.getForecastCondition1()]);
                    holder.futureTemperatureView1.setText(wInfo.getForecastTempMin1() + tempUnit + "/"
                            + wInfo.getForecastTempMax1() + tempUnit);
                    holder.dayOfFutureWeekView1.setText(wInfo.getForecastWeek1());
                }
                holder.dayOfFutureWeekView2.setTextColor(futureWeekColor);
                if ("".equals(wInfo.getForecastTempMin2())) {
                    holder.futureTemperatureView2.setText("");
                    holder.futureIconView2.setImageDrawable(null);
                    holder.dayOfFutureWeekView2.setText("");
                } else {
                    holder.futureIconView2.setImageResource(forecastConditionImgs[wInfo.getForecastCondition2()]);
                    holder.futureTemperatureView2.setText(wInfo.getForecastTempMin2() + tempUnit + "/"
                            + wInfo.getForecastTempMax2() + tempUnit);
                    holder.dayOfFutureWeekView2.setText(wInfo.getForecastWeek2());
                }
                holder.dayOfFutureWeekView3.setTextColor(futureWeekColor);
                if ("".equals(wInfo.getForecastTempMin3())) {
                    holder.futureTemperatureView3.setText("");
                    holder.futureIconView3.setImageDrawable(null);
                    holder.dayOfFutureWeekView3.setText("");
                } else {
                    holder.futureIconView3.setImageResource(forecastConditionImgs[wInfo.getForecastCondition3()]);
                    holder.futureTemperatureView3.setText(wInfo.getForecastTempMin3() + tempUnit + "/"
                            + wInfo.getForecastTempMax3() + tempUnit);
                    holder.dayOfFutureWeekView3.setText(wInfo.getForecastWeek3());
                }
                holder.dayOfFutureWeekView4.setTextColor(futureWeekColor);
                if ("".equals(wInfo.getForecastTempMin4())) {
                    holder.futureTemperatureView4.setText("");
                    holder.futureIconView4.setImageDrawable(null);
                    holder.dayOfFutureWeekView4.setText("");
                } else {
                    holder.futureIconView4.setImageResource(forecastConditionImgs[wInfo.getForecastCondition4()]);
                    holder.futureTemperatureView4.setText(wInfo.getForecastTempMin4() + tempUnit + "/"
                            + wInfo.getForecastTempMax4() + tempUnit);
                    holder.dayOfFutureWeekView4.setText(wInfo.getForecastWeek4());
                }
            }
        }
    }
    
    /**
     * Only inflates the row; all content is set in bindView, which the adapter calls next with the
     * same cursor position.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with no parent means the layout root's own layout_ attributes are not applied
        // against the list.
        View v = inflater.inflate(R.layout.weather_home_item, null);
        // A clickable row takes touch events itself.
        v.setClickable(true);
        return v;
    }

    /**
     * Groups the views of one row for a single bind; the four day containers are kept only to
     * scope the lookups of their children.
     */
    private class ViewHolder {
        TextView cityNameView;
        TextView recentTempView;
        TextView highLowTempView;
        TextView highLowTempView2;
        TextView weatherStatusView;
        TextView refreshTimeView;
        TextView appTempView;
        TextView windSpeedView;
        TextView visibilityView;
        TextView humidityView;
        TextView uVRadiationView;

        ImageView weatherConditionImg;
        ImageView defaultCityTag;

        TextView dayOfFutureWeekView1;
        TextView dayOfFutureWeekView2;
        TextView dayOfFutureWeekView3;
        TextView dayOfFutureWeekView4;

        TextView futureTemperatureView1;
        TextView futureTemperatureView2;
        TextView futureTemperatureView3;
        TextView futureTemperatureView4;

        ImageView futureIconView1;
        ImageView futureIconView2;
        ImageView futureIconView3;
        ImageView futureIconView4;

        LinearLayout day1WeatherView;
        LinearLayout day2WeatherView;
        LinearLayout day3WeatherView;
        LinearLayout day4WeatherView;
    }

}
