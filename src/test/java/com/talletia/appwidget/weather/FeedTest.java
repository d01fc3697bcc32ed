/*
 * Runs the service's fetch paths against the local FeedServer. Each test starts from a first run:
 * row 1 holds the auto location placeholder, the service has started, and five seconds of phone
 * time have passed. Tests then give a GPS fix, or send the fetch or location broadcast. They wait
 * with runUntil for the table cells or toasts they expect. The last test parses an inline feed
 * document with WeatherHandler directly, without the service.
 */
package com.talletia.appwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

/** First run, locating, fetching one city and refreshing all, through the feed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private AppHost host;

    @Before
    public void firstRun() throws Exception {
        host = new AppHost();
        // The first-run row exists before any step runs.
        assertEquals("auto location", host.row(1, "cityname"));
        host.runUntil(() -> host.service != null);
        host.wait(Duration.ofSeconds(5));
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void firstRunLocatesAndFillsRowOneAndTheListsHead() throws Exception {
        assertEquals("cityId:0", host.row(1, "cityid"));
        assertEquals("auto location", host.pref("AllCityName"));
        host.fix(LocationManager.GPS_PROVIDER, 40.4, -3.7);
        host.runUntil(() -> "Madrid".equals(host.row(1, "cityname")));
        assertEquals("cityId:301", host.row(1, "cityid"));
        assertEquals("10", host.row(1, "c_temp"));
        assertEquals("Madrid", host.pref("AllCityName"));
        assertEquals("cityId:301", host.pref("AllCityLocation"));
        // The located city's id is also kept in its own key, apart from the lists.
        assertEquals("cityId:301", host.pref("weatherLocationCityId"));
    }

    @Test
    public void locationBroadcastAsksForLocationServicesOrLocatesAgain() throws Exception {
        host.fix(LocationManager.GPS_PROVIDER, 40.4, -3.7);
        host.runUntil(() -> "Madrid".equals(host.row(1, "cityname")));
        host.app.sendBroadcast(new Intent("weather_city_location"));
        host.step();
        // Before the config is loaded, the broadcast only brings up the location-services dialog.
        assertEquals(host.app.getString(R.string.location_services_notice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        File config = File.createTempFile("configWeather", ".xml");
        Files.write(config.toPath(), "<config><bool name=\"config_needAttention\">false</bool></config>".getBytes());
        // Loading this config changes how the next location broadcast is handled: it locates
        // again.
        ExtendConfigHelper.decodeXmlFileExtendCustom(host.app, config);
        try {
            host.wait(Duration.ofSeconds(5));
            host.app.sendBroadcast(new Intent("weather_city_location"));
            host.step();
            // A fix in another city shows that a new locate happened, since row 1 changes from
            // Madrid to Tokyo.
            host.fix(LocationManager.GPS_PROVIDER, 35.7, 139.7);
            host.runUntil(() -> "Tokyo".equals(host.row(1, "cityname")));
        } finally {
            // The flag is static and would otherwise carry over to later tests in the same
            // process.
            ExtendConfigHelper.ExCfgNeedAttentionEnable = false;
        }
    }

    @Test
    public void noFixShowsTheTimeoutToast() {
        // Two minutes pass on the phone's clock with no fix, past the point where the app gives up
        // locating.
        host.wait(Duration.ofMinutes(2));
        assertEquals(host.app.getString(R.string.widget_weather_location_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fetchFillsTheCityRowBetweenRefreshBroadcasts() throws Exception {
        host.addCity("Zurich", "cityId:303", "2");
        // The row must exist first; the fetch fills it through uri 2.
        host.fetch("cityId:303", "Zurich", "2");
        host.runUntil(() -> "3".equals(host.row(2, "c_temp")));
        assertEquals("Zurich", host.row(2, "cityname"));
        assertEquals("cityId:303", host.row(2, "cityid"));
        // The unsuffixed columns are the first forecast day and the numbered ones are later days;
        // values are those the test expects from the feed for Zurich.
        assertEquals("5", host.row(2, "f_maxtemp"));
        assertEquals("0", host.row(2, "f_mintemp"));
        assertEquals("1", host.row(2, "f_mintemp1"));
        assertEquals("6", host.row(2, "f_maxtemp4"));
        assertTrue(host.row(2, "c_widgeturl").startsWith("http://"));
        assertTrue(host.row(2, "f_url4").endsWith("day=5"));
        // Two numbers and a four-digit year, separated by slashes.
        assertTrue(host.row(2, "c_date").matches("\\d+/\\d+/\\d{4}"));
        List<String> actions = new ArrayList<String>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        // The refresh animation starts before it is cancelled.
        assertTrue(actions.indexOf("start_refresh_animation") < actions.indexOf("cancel_refresh_animation"));
        // A successful fetch dated today raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownCityShowsTheFailureToastAndKeepsNameAndId() throws Exception {
        host.addCity("Atlantis", "cityId:999", "2");
        host.fetch("cityId:999", "Atlantis", "2");
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.app.getString(R.string.typeb_weather_search_netfail), ShadowToast.getTextOfLatestToast());
        assertEquals("Atlantis", host.row(2, "cityname"));
        assertEquals("cityId:999", host.row(2, "cityid"));
        // The temperature stays empty, while the name and id are kept.
        assertEquals("", host.row(2, "c_temp"));
    }

    @Test
    public void feedDatedOtherThanTodayShowsTheDateToast() throws Exception {
        host.addCity("Zurich", "cityId:303", "2");
        // After two days, the phone's date no longer matches the date in the feed's answer.
        host.wait(Duration.ofDays(2));
        host.fetch("cityId:303", "Zurich", "2");
        String dateMessage = host.app.getString(R.string.widget_set_date_message);
        host.runUntil(() -> dateMessage.equals(ShadowToast.getTextOfLatestToast()));
        // The weather is still stored despite the toast.
        assertEquals("3", host.row(2, "c_temp"));
    }

    @Test
    public void refreshWithoutCityFetchesEverySavedCityButTheLocatedOne() throws Exception {
        host.addCity("Zurich", "cityId:303", "2");
        host.addCity("Tokyo", "cityId:502", "3");
        host.fetch(null, null, null);
        host.runUntil(() -> "9".equals(host.row(3, "c_temp")) && "3".equals(host.row(2, "c_temp")));
        assertEquals("auto location", host.row(1, "cityname"));
        // Row 1 is still the unlocated placeholder, so it is skipped and gets no temperature.
        assertEquals("", host.row(1, "c_temp"));
        assertEquals("true", host.pref("autoUpdateFlag"));
    }

    @Test
    public void aCityRequestWhileARefreshOfAllWaitsLeavesBothWhole() throws Exception {
        host.addCity("Zurich", "cityId:303", "2");
        host.addCity("Tokyo", "cityId:502", "3");
        List<Runnable> waiting = new ArrayList<Runnable>();
        // Queued AsyncTasks go into waiting instead of running, so the refresh of all cities is
        // held while the single-city request arrives.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        host.fetch(null, null, null);
        host.step();
        host.wait(Duration.ofSeconds(5));
        host.fetch("cityId:303", "Zurich", "2");
        host.step();
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : waiting) {
            task.run();
        }
        // Both rows end with their weather, so neither request lost the other.
        host.runUntil(() -> "9".equals(host.row(3, "c_temp")) && "3".equals(host.row(2, "c_temp")));
    }

    @Test
    public void handlerSortsDaysUrlsAndUvIndex() throws Exception {
        // Holds days 1 and 3 only. Day 1 fills the current fields, day 3 fills forecast slot 2,
        // and the missing day 2 leaves slot 1 empty.
        String feed = "<adc_database><local><city>Oslo</city><cityId>7</cityId></local>"
                + "<currentconditions><url>http://site/now?a=1</url><weathertext>Fog</weathertext>"
                + "<weathericon>11</weathericon><temperature>-2</temperature><uvindex index=\"3\">Moderate</uvindex>"
                + "</currentconditions><forecast>"
                + "<day number=\"1\"><url>http://site/day1</url><obsdate>1/2/2026</obsdate><daycode>Friday</daycode>"
                + "<weathericon>22</weathericon><hightemperature>1</hightemperature><lowtemperature>-4</lowtemperature></day>"
                + "<day number=\"3\"><url>http://site/day3</url><daycode>Sunday</daycode><weathericon>19</weathericon>"
                + "<hightemperature>0</hightemperature><lowtemperature>-6</lowtemperature></day>"
                + "</forecast></adc_database>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        WeatherHandler handler = new WeatherHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(feed)), handler);
        WeatherInfo info = handler.getWeatherInfo();
        assertEquals("7", info.getCityId());
        assertEquals(11, info.getCurrentConditionImg());
        assertEquals("http://site/now?a=1", info.getCurrentConditionUrl());
        assertEquals("http://site/day1", info.getCurrentDetailUrl());
        // The date, high, low and detail URL come from day 1; the icon and condition URL come from
        // the current-conditions block.
        assertEquals("1/2/2026", info.getCurrentDate());
        assertEquals("1", info.getCurrentTempMax());
        assertEquals("-4", info.getCurrentTempMin());
        // The UV value is taken from the index attribute, not from the element text.
        assertEquals("3", info.getCurrentUV());
        assertNull(info.getForecastTempMin1());
        assertEquals("http://site/day3", info.getForecastDetail2Url());
        assertEquals(19, info.getForecastCondition2());
        assertEquals("-6", info.getForecastTempMin2());
        assertEquals("Sunday", info.getForecastWeek2());
    }
}
