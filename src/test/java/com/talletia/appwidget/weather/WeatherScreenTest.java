/*
 * Checks the weather activity's paging view with three cities: the located one in row 1 and two
 * added rows. Setup fetches weather for the added rows and moves is_default from row 1 to Tokyo's
 * row 3 before the activity is built, so the screen opens on Tokyo. The tests swipe, tap page and
 * toolbar buttons, and read the started intents and sent broadcasts through Robolectric shadows.
 */
package com.talletia.appwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The weather screen with the located city and two added ones. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {
    private AppHost host;
    private Activity screen;
    private WeatherManager pages;

    @Before
    public void threeCitiesWithTokyoHome() throws Exception {
        host = new AppHost();
        host.locate(40.4, -3.7);
        host.addCity("Zurich", "cityId:303", "2");
        host.addCity("Tokyo", "cityId:502", "3");
        host.fetch(null, null, null);
        // Waits until both added rows carry fetched temperatures, Tokyo 9 and Zurich 3, so the
        // pages are built from full data.
        host.runUntil(() -> "9".equals(host.row(3, "c_temp")) && "3".equals(host.row(2, "c_temp")));
        host.setRow(1, "is_default", "0");
        // Afterwards only row 3 has is_default 1.
        host.setRow(3, "is_default", "1");
        screen = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        pages = (WeatherManager) screen.findViewById(R.id.city_container);
        // The container gets one child per row in row order, so page i shows row i + 1.
        host.runUntil(() -> pages.getChildCount() == 3);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void opensOnHomeCitySwipesAndSharesTheShownCity() throws Exception {
        // Tokyo, row 3, is page 2, the one shown first.
        assertEquals(2, pages.getCurrentScreen());
        assertEquals("Tokyo", ((TextView) page(2).findViewById(R.id.CityName)).getText().toString());
        // Dragging right, from x 40 to 280, moves to the previous page.
        swipe(40, 280);
        assertEquals(1, pages.getCurrentScreen());
        // The spot for page 1 now uses spot_num2, and the spot of the page just left goes back to
        // spot_normal.
        assertEquals(R.drawable.spot_num2, indicatorSpot(1));
        assertEquals(R.drawable.spot_normal, indicatorSpot(2));
        View share = screen.findViewById(R.id.share);
        assertTrue(share.isEnabled());
        share.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text describes the city on the shown page, Zurich, not the home city.
        assertTrue(text, text.startsWith("Zurich,Today,Fog,5-0°C,Wind:4,UV:Low. "));
        swipe(280, 40);
        assertEquals(2, pages.getCurrentScreen());
    }

    @Test
    public void pageButtonsFireTheirIntents() throws Exception {
        // Page 1 is Zurich, row 2.
        pages.snapToScreen(1);
        page(1).findViewById(R.id.addBtn).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(CityAdd.class.getName(), add.getComponent().getClassName());
        // addOrReplace true opens CityAdd to add a city. A tap on the city name sends false, with
        // replaceCity set to the page index.
        assertTrue(add.getBooleanExtra("addOrReplace", false));
        page(1).findViewById(R.id.CityName).performClick();
        Intent replace = shadowOf(screen).getNextStartedActivity();
        assertFalse(replace.getBooleanExtra("addOrReplace", true));
        assertEquals(1, replace.getIntExtra("replaceCity", 0));
        page(1).findViewById(R.id.weather_accuweather_uri).performClick();
        // The links are the row's stored URLs with metric=1 appended.
        assertEquals(Uri.parse(host.row(2, "c_detailurl") + "&metric=1"), shadowOf(screen).getNextStartedActivity().getData());
        page(1).findViewById(R.id.Day2Weather).performClick();
        assertEquals(Uri.parse(host.row(2, "f_url2") + "&metric=1"), shadowOf(screen).getNextStartedActivity().getData());
        screen.findViewById(R.id.cityManager).performClick();
        assertEquals(CityManager.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.weatherSettings).performClick();
        assertEquals(WeatherSettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // c_temp is blanked so that the refetch after the update tap shows when it comes back as
        // 3. The five-second wait separates this request from setup's fetch.
        host.setRow(2, "c_temp", "");
        host.wait(Duration.ofSeconds(5));
        page(1).findViewById(R.id.updateBtn).performClick();
        host.runUntil(() -> "3".equals(host.row(2, "c_temp")));
        pages.snapToScreen(0);
        // On the located city's page, the update button sends the weather_city_location broadcast
        // rather than refetching a row.
        page(0).findViewById(R.id.updateBtn).performClick();
        host.step();
        assertEquals("weather_city_location", last(shadowOf(host.app).getBroadcastIntents()).getAction());
    }

    @Test
    public void addButtonIsOffAtFiveCities() throws Exception {
        assertTrue(page(0).findViewById(R.id.addBtn).isEnabled());
        // Five cities is the limit. Adding rows 4 and 5 disables the add button on every page.
        host.addCity("Paris", "cityId:504", "4");
        host.addCity("Sydney", "cityId:601", "5");
        host.runUntil(() -> pages.getChildCount() == 5);
        for (int i = 0; i < 5; i++) {
            assertFalse(page(i).findViewById(R.id.addBtn).isEnabled());
        }
    }

    private View page(int i) {
        return pages.getChildAt(i);
    }

    private int indicatorSpot(int i) {
        View spot = ((android.view.ViewGroup) screen.findViewById(R.id.weather_indicator)).getChildAt(i);
        // Gives the drawable resource that the spot's background was built from, so spot states
        // can be told apart.
        return shadowOf(spot.getBackground()).getCreatedFromResId();
    }

    /** A finger drawn across the pages from one x to another. */
    private void swipe(float fromX, float toX) {
        // Ten ACTION_MOVE events 20 ms apart split the path evenly (24 px each for 40 to 280) at y
        // 200. ACTION_UP comes 220 ms after the down, and the step lets the page settle.
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 10; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, 200, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, toX, 200, 0));
        host.step();
    }

    private static <T> T last(java.util.List<T> list) {
        return list.get(list.size() - 1);
    }
}
