/*
 * Covers CityAdd from end to end. Each test starts with Madrid located in row 1. It opens CityAdd
 * through open with an add-or-replace flag and a slot, and picks a city by typing, tapping a list
 * row or searching online. It then checks the three WeatherSetting lists and waits until the table
 * row shows the expected temperature. The row ids and uris in the assertions follow from that
 * setup: the first added city gets row 2 and uri 2.
 */
package com.talletia.appwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a city from the presets, the hot cities or an online search, and replacing one. */
@RunWith(RobolectricTestRunner.class)
public class CityAddTest {
    private AppHost host;

    @Before
    public void locatedInMadrid() throws Exception {
        host = new AppHost();
        // Fills row 1 and the head of every list with Madrid and cityId:301.
        host.locate(40.4, -3.7);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void typedPresetCityIsStoredInsertedAndFetched() throws Exception {
        Activity add = open(true, 0);
        ((TextView) add.findViewById(R.id.auto_complete_textview)).setText("york");
        AdapterView<?> list = add.findViewById(R.id.city_history_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("New York , United States", list.getAdapter().getItem(0));
        // Stores the city, starts its fetch and finishes the screen before the assertions run.
        list.performItemClick(null, 0, 0);
        assertTrue(add.isFinishing());
        assertEquals("Madrid;New York", host.pref("AllCityName"));
        assertEquals("cityId:301;cityId:401", host.pref("AllCityLocation"));
        assertEquals("1;2", host.pref("AllCityUri"));
        // The temperature arrives asynchronously, so the other columns are checked only after it.
        host.runUntil(() -> "3".equals(host.row(2, "c_temp")));
        assertEquals("New York", host.row(2, "cityname"));
        assertEquals("cityId:401", host.row(2, "cityid"));
    }

    @Test
    public void hotCityIsAddedAndAStoredCityOnlyToasts() throws Exception {
        Activity add = open(true, 0);
        AdapterView<?> hot = add.findViewById(R.id.city_usual_list);
        // Checked before the tap, so a changed order fails here rather than in a later assertion.
        assertEquals("London", hot.getAdapter().getItem(6));
        hot.performItemClick(null, 6, 6);
        host.runUntil(() -> "8".equals(host.row(2, "c_temp")));
        assertEquals("London", host.row(2, "cityname"));

        Activity again = open(true, 0);
        ((TextView) again.findViewById(R.id.auto_complete_textview)).setText("lond");
        ((AdapterView<?>) again.findViewById(R.id.city_history_list)).performItemClick(null, 0, 0);
        assertEquals(host.app.getString(R.string.city_already_exist), ShadowToast.getTextOfLatestToast());
        // The uri list is unchanged, so no third entry was added.
        assertEquals("1;2", host.pref("AllCityUri"));
        assertTrue(again.isFinishing());
    }

    @Test
    public void onlineSearchListsWhatTheFeedFindsAndAddsIt() throws Exception {
        Activity add = open(true, 0);
        ((TextView) add.findViewById(R.id.auto_complete_textview)).setText("Sydney");
        add.findViewById(R.id.accucity_search).performClick();
        AdapterView<?> list = add.findViewById(R.id.city_history_list);
        // The list fills only after the feed answers the search.
        host.runUntil(() -> list.getAdapter().getCount() > 0);
        // Matches come in "city, state" form, as SearchCityLocationHandler builds them.
        assertEquals("Sydney, Australia", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        host.runUntil(() -> "25".equals(host.row(2, "c_temp")));
        assertEquals("Sydney", host.row(2, "cityname"));
        assertEquals("cityId:601", host.row(2, "cityid"));
    }

    @Test
    public void onlineSearchWithoutMatchShowsNotFound() throws Exception {
        Activity add = open(true, 0);
        ((TextView) add.findViewById(R.id.auto_complete_textview)).setText("Qwertyville");
        add.findViewById(R.id.accucity_search).performClick();
        String notFound = host.app.getString(R.string.typeb_weather_search_failtitle);
        // Waits for the failure dialog's title, then checks that the list stayed empty.
        host.runUntil(() -> notFound.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(0, ((AdapterView<?>) add.findViewById(R.id.city_history_list)).getAdapter().getCount());
    }

    @Test
    public void replaceModePutsTheCityIntoTheSlotAndFetchesIt() throws Exception {
        // Zurich takes list index 1, row 2 and uri 2, which the replace then overwrites.
        host.addCity("Zurich", "cityId:303", "2");
        Activity replace = open(false, 1);
        ((AdapterView<?>) replace.findViewById(R.id.city_usual_list)).performItemClick(null, 3, 3);
        // Tokyo takes Zurich's place in every list, keeping uri 2 and row 2.
        assertEquals("Madrid;Tokyo", host.pref("AllCityName"));
        assertEquals("cityId:301;cityId:502", host.pref("AllCityLocation"));
        assertEquals("1;2", host.pref("AllCityUri"));
        host.runUntil(() -> "9".equals(host.row(2, "c_temp")));
        assertEquals("Tokyo", host.row(2, "cityname"));
        assertEquals("cityId:502", host.row(2, "cityid"));
    }

    private Activity open(boolean add, int slot) {
        // addOrReplace true adds a city; false replaces the entry at list index replaceCity.
        Intent intent = new Intent(host.app, CityAdd.class).putExtra("addOrReplace", add).putExtra("replaceCity", slot);
        return Robolectric.buildActivity(CityAdd.class, intent).setup().get();
    }
}
