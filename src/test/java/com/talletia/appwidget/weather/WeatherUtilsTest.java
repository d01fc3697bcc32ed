/*
 * Checks WeatherUtils.getObservationDate, which builds one date label per day, and updateView.
 * updateView rewrites a WeatherInfo's today and four forecast slots for a report that is a given
 * number of days old. It pulls later days forward for an older report and pushes days back for a
 * newer one. report gives every day distinct numbers, so each assert shows which day landed in
 * which slot.
 */
package com.talletia.appwidget.weather;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weather screen's rule: the five day slots shift by the days between today and the report. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {
    private static final String[] WEEK = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    @Test
    public void daySlotsShiftByTheReportsAge() {
        Calendar saturday = Calendar.getInstance();
        saturday.clear();
        saturday.set(2026, Calendar.DECEMBER, 19);
        long time = saturday.getTimeInMillis();
        // One label per day counted from the given time, so index 4 is four days later.
        ArrayList<String> dates = WeatherUtils.getObservationDate(null, time);
        assertEquals("12/23", dates.get(4));

        WeatherInfo older = report();
        // Age 1: today takes day 1's values, with day 1's low as the current temperature. Slot 1
        // takes day 2's values and the label two days on, and slot 4 has nothing left to take, so
        // it is blank.
        WeatherUtils.updateView(1, time, older, dates, WEEK);
        assertEquals("1", older.getCurrentTemp());
        assertEquals("11", older.getCurrentTempMax());
        assertEquals(2, older.getCurrentConditionImg());
        assertEquals("2", older.getForecastTempMin1());
        assertEquals("12/21 Mon", older.getForecastWeek1());
        assertEquals("", older.getForecastTempMax4());

        WeatherInfo newer = report();
        // Age −1, a report newer than the given time: there is no current temperature. Slot 1
        // takes today's high and condition with the first label, and slot 4 takes day 3's values.
        WeatherUtils.updateView(-1, time, newer, dates, WEEK);
        assertEquals("", newer.getCurrentTemp());
        assertEquals("10", newer.getForecastTempMax1());
        assertEquals(1, newer.getForecastCondition1());
        assertEquals("12/19 Sat", newer.getForecastWeek1());
        assertEquals("13", newer.getForecastTempMax4());

        WeatherInfo stale = report();
        // Age 5 is beyond the report: the current temperature and slot 2's label are blank, while
        // slot 2's high keeps its own value.
        WeatherUtils.updateView(5, time, stale, dates, WEEK);
        assertEquals("", stale.getCurrentTemp());
        assertEquals("", stale.getForecastWeek2());
        assertEquals("12", stale.getForecastTempMax2());
    }

    /** Today 0-10 with condition 1, then day n with n to 10 + n and condition n + 1. */
    private static WeatherInfo report() {
        WeatherInfo info = new WeatherInfo();
        info.setCurrentTemp("5");
        info.setCurrentTempMin("0");
        info.setCurrentTempMax("10");
        info.setCurrentConditionImg(1);
        info.setForecastTempMin1("1");
        info.setForecastTempMax1("11");
        info.setForecastCondition1(2);
        info.setForecastTempMin2("2");
        info.setForecastTempMax2("12");
        info.setForecastCondition2(3);
        info.setForecastTempMin3("3");
        info.setForecastTempMax3("13");
        info.setForecastCondition3(4);
        info.setForecastTempMin4("4");
        info.setForecastTempMax4("14");
        info.setForecastCondition4(5);
        return info;
    }
}
