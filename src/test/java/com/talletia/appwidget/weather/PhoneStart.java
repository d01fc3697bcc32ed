/*
 * Runs the whole app once with native graphics and writes two PNG pictures. The launcher activity
 * is built and a widget is placed through the shadow AppWidgetManager. AppHost.locate then gives a
 * Zurich fix. runUntil waits until both the widget and the first page of the weather screen show
 * the located city. Beyond that wait the test asserts nothing; its output is the files and the
 * printed line.
 */
package com.talletia.appwidget.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as a phone would (mvn test -Dtest=PhoneStart, after the build): the
 * launcher opens WeatherActivity, the home screen places the widget, the GPS gives one fix in
 * Zurich, and the located city's weather arrives from the feed stand-in. It then saves what the
 * weather screen and the widget show under target/ and prints the located city's weather.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(WeatherActivity.class, launch).setup().get();
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // The returned id is how the widget's views are read back later.
        int widgetId = shadowOf(widgets).createWidget(TypeBWeatherWidget.class, R.layout.typeb_weather_widget);
        host.locate(47.37, 8.54);
        // Read from row 1 after locate, so the wait below compares against what the app stored.
        String city = host.row(1, "cityname");
        WeatherManager pages = (WeatherManager) screen.findViewById(R.id.city_container);
        // Both displays are checked, since the widget and the screen are updated separately.
        host.runUntil(() -> city.equals(text(shadowOf(widgets).getViewFor(widgetId), R.id.widget_city_name))
                && pages.getChildCount() > 0 && city.equals(text(pages.getChildAt(0), R.id.CityName)));

        // A width of 0 keeps the size the activity's layout gave the decor view.
        save(screen.getWindow().getDecorView(), "target/weather-screen.png", 0, 0);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        float density = host.app.getResources().getDisplayMetrics().density;
        // The widget view has no layout of its own, so it gets 294 by 146 dp converted to pixels
        // by density.
        save(widget, "target/widget.png", (int) (294 * density), (int) (146 * density));
        System.out.println("Located city: " + text(widget, R.id.widget_city_name) + ", "
                + text(widget, R.id.widget_city_current_temperature) + " "
                + text(widget, R.id.widget_city_weather_description) + " (high "
                + text(widget, R.id.widget_city_high_temperature) + ", low "
                + text(widget, R.id.widget_city_low_temperature) + ")");
        System.out.println("Pictures: target/weather-screen.png, target/widget.png");
        host.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Draws the view as it shows; a width above 0 lays it out at that size first. */
    private static void save(View view, String file, int width, int height) throws Exception {
        if (width > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        // createBitmap throws on a zero width or height, so a view never laid out must be given a
        // size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
