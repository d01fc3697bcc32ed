/*
 * Places one TypeBWeatherWidget through Robolectric's AppWidgetManager shadow and waits for the
 * weather service. It then gives a GPS fix in Zurich and checks what the widget draws. Tests
 * rewrite stored rows, send the broadcasts the widget reacts to, or click its views. They read the
 * outcome through view, text and image, which fetch the widget's current views on each call.
 * Redraws arrive after the change, so the tests wait with host.runUntil on the drawn text.
 */
package com.talletia.appwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The placed widget with the located city, its redraws, clicks and themes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private AppHost host;
    private AppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidgetAndLocate() throws Exception {
        host = new AppHost();
        widgets = AppWidgetManager.getInstance(host.app);
        widgetId = shadowOf(widgets).createWidget(TypeBWeatherWidget.class, R.layout.typeb_weather_widget);
        // The fix is given only once the service the placed widget starts exists.
        host.runUntil(() -> host.service != null);
        host.wait(Duration.ofSeconds(5));
        host.fix(LocationManager.GPS_PROVIDER, 47.4, 8.5);
        host.runUntil(() -> "Zurich".equals(text(R.id.widget_city_name)));
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void placedWidgetShowsHomeCityWeatherClockAndDate() {
        // Row 1's Celsius values are drawn with a degree sign.
        assertEquals("3°", text(R.id.widget_city_current_temperature));
        assertEquals("5°", text(R.id.widget_city_high_temperature));
        assertEquals("0°", text(R.id.widget_city_low_temperature));
        assertEquals("Fog", text(R.id.widget_city_weather_description));
        assertEquals(R.drawable.widget_w_fog_am_pm, image(R.id.widget_city_weather_icon));
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(AppHost.now());
        // The clock is drawn from digit images, with the minute's tens and units each mapped
        // through digit. Minute 47, for instance, gives the images for 4 and 7.
        assertEquals(digit(now.get(Calendar.MINUTE) / 10), image(R.id.weather_clock_min_left_up_second));
        assertEquals(digit(now.get(Calendar.MINUTE) % 10), image(R.id.weather_clock_min_right_up_second));
        // The weekday is the full name in the default locale, and the date uses the system date
        // format.
        assertEquals(new SimpleDateFormat("EEEE").format(now.getTime()), text(R.id.widget_city_week));
        assertEquals(android.text.format.DateFormat.getDateFormat(host.app).format(now.getTime()),
                text(R.id.widget_city_date));
        // The update line is c_reporttime formatted by WeatherUtils.formatTime.
        assertEquals(WeatherUtils.formatTime(host.app, Long.parseLong(host.row(1, "c_reporttime"))),
                text(R.id.weather_update_textview));
    }

    @Test
    public void redrawsOnDataChangeTimeTickAndScreenOn() throws Exception {
        host.setRow(1, "c_temp", "-1");
        host.runUntil(() -> "-1°".equals(text(R.id.widget_city_current_temperature)));
        // The minute's units digit changes every minute, so its image shows whether the clock was
        // redrawn.
        String minute = String.valueOf(image(R.id.weather_clock_min_right_up_second));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // While the screen is off, a time tick a minute later leaves the clock as it was.
        host.wait(Duration.ofMinutes(1));
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.step();
        assertEquals(minute, String.valueOf(image(R.id.weather_clock_min_right_up_second)));
        // Screen on redraws at once, catching up the minute that passed.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.step();
        assertNotEquals(minute, String.valueOf(image(R.id.weather_clock_min_right_up_second)));
        minute = String.valueOf(image(R.id.weather_clock_min_right_up_second));
        host.wait(Duration.ofMinutes(1));
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.step();
        assertNotEquals(minute, String.valueOf(image(R.id.weather_clock_min_right_up_second)));
    }

    @Test
    public void spinnerShowsWhileAFetchRuns() {
        // The two broadcasts swap the progress bar and the update icon, so exactly one of them is
        // visible.
        host.app.sendBroadcast(new Intent("start_refresh_animation"));
        host.step();
        assertEquals(View.VISIBLE, view(R.id.update_icon_progressbar).getVisibility());
        assertEquals(View.GONE, view(R.id.weather_update_icon).getVisibility());
        host.app.sendBroadcast(new Intent("cancel_refresh_animation"));
        host.step();
        assertEquals(View.GONE, view(R.id.update_icon_progressbar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.weather_update_icon).getVisibility());
    }

    @Test
    public void observationDateShiftsOrBlanksToday() throws Exception {
        // Today's values follow the age of c_date. Two days old shows a current of 2° while the
        // high stays 5°, and the update line gives the age.
        host.setRow(1, "c_date", date(-2));
        host.runUntil(() -> "2°".equals(text(R.id.widget_city_current_temperature)));
        assertEquals("5°", text(R.id.widget_city_high_temperature));
        assertEquals("2" + host.app.getString(R.string.days_ago), text(R.id.weather_update_textview));
        // A date one day ahead blanks the current temperature.
        host.setRow(1, "c_date", date(1));
        host.runUntil(() -> "".equals(text(R.id.widget_city_current_temperature)));
        host.setRow(1, "c_date", date(-1));
        host.runUntil(() -> "1°".equals(text(R.id.widget_city_current_temperature)));
        assertEquals(host.app.getString(R.string.day_ago), text(R.id.weather_update_textview));
        // Five days old is too old: today is blanked and the update line shows refresh_error.
        host.setRow(1, "c_date", date(-5));
        host.runUntil(() -> "".equals(text(R.id.widget_city_current_temperature)));
        assertEquals(host.app.getString(R.string.refresh_error), text(R.id.weather_update_textview));
        // The names auto location and Unknown are never drawn as stored. They are replaced by the
        // default-location text and the add-city prompt.
        host.setRow(1, "cityname", "auto location");
        host.runUntil(() -> host.app.getString(R.string.weather_default_location).equals(text(R.id.widget_city_name)));
        host.setRow(1, "cityname", "Unknown");
        host.runUntil(() -> host.app.getString(R.string.weather_add_city_text).equals(text(R.id.widget_city_name)));
    }

    @Test
    public void clickTargetsOpenTheirScreensAndRefresh() {
        // Each click target starts its own activity, and getNextStartedActivity returns them in
        // the order they were started.
        view(R.id.widget_city_display_temperature).performClick();
        assertEquals(WeatherActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        view(R.id.accuweather_uri).performClick();
        // The link is c_widgeturl with metric=0 appended.
        assertEquals(host.row(1, "c_widgeturl") + "&metric=0", shadowOf(host.app).getNextStartedActivity().getDataString());
        view(R.id.weather_clock).performClick();
        assertEquals("talletia.com.cn.alarmclock", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
        view(R.id.widget_date_and_week).performClick();
        assertEquals("com.android.calendar", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
        // With the located city as home, refresh asks for a new location through the
        // weather_city_location broadcast.
        view(R.id.widget_weather_update).performClick();
        Intent sent = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals("weather_city_location", sent.getAction());
    }

    @Test
    public void refreshOnAnAddedHomeCityFetchesIt() throws Exception {
        host.addCity("Tokyo", "cityId:502", "2");
        host.setRow(1, "is_default", "0");
        host.setRow(2, "is_default", "1");
        // The widget follows the home flag to row 2.
        host.runUntil(() -> "Tokyo".equals(text(R.id.widget_city_name)));
        // The pause separates this refresh from the previous request.
        host.wait(Duration.ofSeconds(5));
        // For an added home city, refresh fetches that city and fills row 2 with Tokyo's 9.
        view(R.id.widget_weather_update).performClick();
        host.runUntil(() -> "9°".equals(text(R.id.widget_city_current_temperature)));
        assertEquals("9", host.row(2, "c_temp"));
        host.addCity("Paris", "cityId:504", "3");
        host.setRow(2, "is_default", "0");
        host.setRow(3, "is_default", "1");
        host.runUntil(() -> "Paris".equals(text(R.id.widget_city_name)));
        host.wait(Duration.ofSeconds(5));
        view(R.id.widget_weather_update).performClick();
        Intent sent = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        // The last broadcast carries the home row's city id in requestDataCity.
        assertEquals("cityId:504", sent.getStringExtra("requestDataCity"));
        host.runUntil(() -> "6°".equals(text(R.id.widget_city_current_temperature)));
    }

    @Test
    public void enablingSetsTheRefreshAlarmAndDisablingStopsAll() {
        // The provider is built directly and handed the enable and disable intents, which
        // AppWidgetManager sends on the first placement and the last removal.
        TypeBWeatherWidget provider = new TypeBWeatherWidget();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        host.wait(Duration.ofSeconds(5));
        provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        host.step();
        // Enabling leaves exactly one scheduled alarm.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        host.wait(Duration.ofSeconds(5));
        provider.onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        host.step();
        // Disabling stops WeatherService and removes every alarm.
        assertEquals(WeatherService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void themeChangeRedrawsWithThePackagesColoursAndImages() {
        Intent theme = new Intent("launcher.intent.action.ACTION_THEME_CHANGED");
        // A theme naming this app's package takes its colours and images from that package. The
        // city name uses weather_city_name_text_color, and images are set as pictures, so their
        // mResource reads 0.
        host.app.sendBroadcast(theme.putExtra("package_name", host.app.getPackageName()));
        host.step();
        assertEquals(host.app.getResources().getColor(R.color.weather_city_name_text_color),
                ((TextView) view(R.id.widget_city_name)).getCurrentTextColor());
        assertEquals(0, resourceSet(R.id.weather_clock_min_right_up_second));
        assertEquals(0, resourceSet(R.id.widget_city_weather_icon));
        assertEquals(View.INVISIBLE, view(R.id.beetle_progressbar).getVisibility());
        // The same intent is sent again with package_name replaced by the default theme package,
        // and the weather icon is given by resource id once more.
        host.app.sendBroadcast(theme.putExtra("package_name", host.app.getString(R.string.default_theme_package)));
        host.step();
        assertEquals(R.drawable.widget_w_fog_am_pm, resourceSet(R.id.widget_city_weather_icon));
    }

    /**
     * Shifts AppHost.now() by the given number of days and formats it as M/d/yyyy, the form the
     * tests store in c_date.
     */
    private static String date(int days) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(AppHost.now());
        day.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("M/d/yyyy").format(new Date(day.getTimeInMillis()));
    }

    private View view(int id) {
        // Looks up the view tree that the shadow AppWidgetManager holds for this widget, so each
        // call sees the latest redraw.
        return shadowOf(widgets).getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The resource an image view's picture was made from, -1 for a bitmap set directly. */
    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** The resource the widget gave an image view by id; 0 after it gave a picture instead. */
    private int resourceSet(int id) {
        // Reads ImageView's private mResource by reflection.
        return (Integer) ReflectionHelpers.getField(view(id), "mResource");
    }

    private static int digit(int n) {
        // Index n selects the image for digit n. Minute / 10 and minute % 10 always fall within 0
        // to 9.
        return new int[] { R.drawable.weather_number_0, R.drawable.weather_number_1, R.drawable.weather_number_2,
                R.drawable.weather_number_3, R.drawable.weather_number_4, R.drawable.weather_number_5,
                R.drawable.weather_number_6, R.drawable.weather_number_7, R.drawable.weather_number_8,
                R.drawable.weather_number_9 }[n];
    }
}
