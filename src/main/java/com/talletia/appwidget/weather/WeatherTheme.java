/*
 * Holds the ten text colors for the weather widget. They are loaded from this app's color
 * resources at construction and can be reloaded by resource name from another package through
 * Utils.getColor. Each load sets the ten fields, then appends them to themeTextColors in a fixed
 * order that callers read by position: am, date, week, accu, update time, high, low, current
 * temperature, city name, description.
 */
package com.talletia.appwidget.weather;

import android.content.Context;

import java.util.ArrayList;

public class WeatherTheme {
    private int am_color;
    private int date_color;
    private int week_color;
    private int accu_color;
    private int updateTime_color;
    private int highTemp_color;
    private int lowTemp_color;
    private int curTemp_color;
    private int cityName_color;
    private int description_color;

    /**
     * The list that getThemeTextColors returns; a reload clears and refills it in place, so a held
     * reference sees the new colors.
     */
    private ArrayList<Integer> themeTextColors = new ArrayList<Integer>();
    
    public WeatherTheme(Context context) {
        // Colors come from this app's own resources, and saveThemeTextColors then fills the
        // still-empty list once.
        am_color = context.getResources().getColor(R.color.weather_am_text_color);
        date_color = context.getResources().getColor(R.color.weather_date_text_color);
        week_color = context.getResources().getColor(R.color.weather_week_text_color);
        accu_color = context.getResources().getColor(R.color.weather_accu_text_color);
        updateTime_color = context.getResources().getColor(R.color.weather_update_time_text_color);

        highTemp_color = context.getResources().getColor(R.color.weather_high_temperature_text_color);
        lowTemp_color = context.getResources().getColor(R.color.weather_low_temperature_text_color);
        curTemp_color = context.getResources().getColor(R.color.weather_current_temperature_text_color);
        cityName_color = context.getResources().getColor(R.color.weather_city_name_text_color);
        description_color = context.getResources().getColor(R.color.weather_description_text_color);
        
        saveThemeTextColors();
    }

    public void uptateThemeTextColors(Context context, String packageName) {
        // Clearing first keeps the list at exactly ten entries; without it, the reloaded colors
        // would land at indices 10 to 19 while indices 0 to 9 kept the old ones.
        themeTextColors.clear();
        // Each color is looked up under the same resource name in packageName's resources.
        am_color = Utils.getColor(context, packageName, "weather_am_text_color");
        date_color = Utils.getColor(context, packageName, "weather_date_text_color");
        week_color = Utils.getColor(context, packageName, "weather_week_text_color");
        accu_color = Utils.getColor(context, packageName, "weather_accu_text_color");
        updateTime_color = Utils.getColor(context, packageName, "weather_update_time_text_color");

        highTemp_color = Utils.getColor(context, packageName, "weather_high_temperature_text_color");
        lowTemp_color = Utils.getColor(context, packageName, "weather_low_temperature_text_color");
        curTemp_color = Utils.getColor(context, packageName, "weather_current_temperature_text_color");
        cityName_color = Utils.getColor(context, packageName, "weather_city_name_text_color");
        description_color = Utils.getColor(context, packageName, "weather_description_text_color");
        
        saveThemeTextColors();
    }
    
    private void saveThemeTextColors() {
        // The append order sets each color's index, so reordering changes which color each
        // position returns.
        themeTextColors.add(am_color);
        themeTextColors.add(date_color);
        themeTextColors.add(week_color);
        themeTextColors.add(accu_color);
        themeTextColors.add(updateTime_color);

        themeTextColors.add(highTemp_color);
        themeTextColors.add(lowTemp_color);
        themeTextColors.add(curTemp_color);
        themeTextColors.add(cityName_color);
        themeTextColors.add(description_color);
    }
    
    public ArrayList<Integer> getThemeTextColors() {
        // Returns the live list rather than a copy, so a caller that modifies it changes this
        // theme's colors.
        return themeTextColors;
    }
};
