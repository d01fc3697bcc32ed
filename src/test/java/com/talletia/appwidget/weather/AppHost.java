/*
 * Drives the app's whole flow in tests. The constructor sets the phone's clock and sends plain
 * HTTP through a local FeedServer via the proxy properties. step and runUntil pump the loopers and
 * deliver started service intents. The other helpers read and write the weather table and the
 * WeatherSetting preferences. Each test makes one AppHost and must call close to stop the server.
 */
package com.talletia.appwidget.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import feedserver.FeedServer;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/**
 * The phone's part under Robolectric, which records startService without running it: the phone's
 * clock, the feed stand-in behind the proxy setting, one WeatherService instance that gets each
 * started intent, and the loopers run until what is awaited arrives.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final FeedServer feed;
    ServiceController<WeatherService> service;
    private int startId;

    AppHost() throws Exception {
        // Starts the phone's clock at the host's time, so that without a wait the phone's date is
        // today's.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        feed = new FeedServer(0, FeedServer.DEFAULT_CITIES);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The server is built with port 0, so the real port is read back through getPort.
        System.setProperty("http.proxyPort", String.valueOf(feed.getPort()));
    }

    /** The phone's clock, which the app reads. */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /** Lets the given time pass on the phone's clock, as between two requests. */
    void wait(Duration duration) {
        // Idling the main looper for a duration also advances the shadow clock, so delayed
        // messages due in that span run.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the phone until done holds; fails when it does not within about ten seconds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds, each with a sleep of at least 10 ms. The sleep gives real threads, such as
        // network reads, time between steps.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("nothing arrived");
            }
            step();
            Thread.sleep(10);
        }
    }

    /** Idles the loopers and hands each started WeatherService intent to the one service. */
    void step() {
        // Background loopers are idled first, so anything they post to the main looper runs in the
        // idle after.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Robolectric only records startService; draining the queue and calling startCommand here
        // is what runs the service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (WeatherService.class.getName().equals(intent.getComponent().getClassName())) {
                // One controller is kept, so every intent reaches the same instance.
                if (service == null) {
                    service = Robolectric.buildService(WeatherService.class).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // The second idle runs whatever onStartCommand posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first run up to the located city's weather in row 1, and a pause after it. */
    void locate(double latitude, double longitude) throws InterruptedException {
        row(1, "cityname");
        runUntil(() -> service != null);
        wait(Duration.ofSeconds(5));
        fix(LocationManager.GPS_PROVIDER, latitude, longitude);
        // Row 1 keeps the placeholder name until the located city is written over it.
        runUntil(() -> !"auto location".equals(row(1, "cityname")));
        wait(Duration.ofSeconds(5));
    }

    /** Gives the location providers one fix. */
    void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(now());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The given column of the given row of the weather table, or null without such a row. */
    String row(int id, String column) {
        Cursor c = app.getContentResolver().query(WeatherProvider.WeatherColumns.CONTENT_URI,
                new String[] { column }, "_id=" + id, null, null);
        try {
            // A query matching no row gives null, which tests use to check a deletion.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** A saved city as the add screen leaves it: in the three lists and as a row of the table. */
    void addCity(String name, String id, String uri) {
        SharedPreferences prefs = app.getSharedPreferences("WeatherSetting", 0);
        // Each list is one semicolon-joined string: appending ";" + "Zurich" to "Madrid" gives
        // "Madrid;Zurich", index-aligned across the three keys.
        prefs.edit().putString("AllCityName", prefs.getString("AllCityName", "") + ";" + name)
                .putString("AllCityLocation", prefs.getString("AllCityLocation", "") + ";" + id)
                .putString("AllCityUri", prefs.getString("AllCityUri", "") + ";" + uri).commit();
        ContentValues row = new ContentValues();
        row.put("cityname", name);
        row.put("cityid", id);
        // The row id is chosen by the provider; callers pass a uri equal to the id they expect,
        // e.g. 2 after row 1.
        app.getContentResolver().insert(WeatherProvider.WeatherColumns.CONTENT_URI, row);
    }

    /** Writes one column of one row of the weather table, as the app's screens do. */
    void setRow(int id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(Uri.parse(WeatherService.uriPrex + id), values, null, null);
    }

    void fetch(String id, String name, String uri) {
        // With null extras the broadcast asks for every saved city, as FeedTest uses it.
        Intent intent = new Intent("zte_weather_get_weather_data");
        intent.putExtra("requestDataCity", id);
        intent.putExtra("requestDataCityName", name);
        intent.putExtra("requestUri", uri);
        app.sendBroadcast(intent);
    }

    String pref(String key) {
        // String.valueOf turns a missing key into the text null instead of failing.
        return String.valueOf(app.getSharedPreferences("WeatherSetting", 0).getAll().get(key));
    }

    void close() {
        feed.stop();
    }
}
