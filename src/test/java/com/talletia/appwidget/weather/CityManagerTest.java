/*
 * Exercises CityManager's list and its per-row menus with three cities: Madrid located in row 1,
 * and Zurich and Tokyo added as rows 2 and 3. menu taps a row and returns the dialog it opened.
 * choose picks a menu item by its label, and confirm presses the positive button of the delete
 * dialog. Each of these ends with host.step, so posted work and started service intents run before
 * the assertions.
 */
package com.talletia.appwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The city manager over the located city and two added ones. */
@RunWith(RobolectricTestRunner.class)
public class CityManagerTest {
    private AppHost host;
    private ActivityController<CityManager> controller;
    private ListView list;

    @Before
    public void threeCities() throws Exception {
        host = new AppHost();
        host.locate(40.4, -3.7);
        host.addCity("Zurich", "cityId:303", "2");
        host.addCity("Tokyo", "cityId:502", "3");
        // Built after the cities are added, so it shows all three from creation.
        controller = Robolectric.buildActivity(CityManager.class).setup();
        list = controller.get().findViewById(R.id.typeb_accuweather_city_list);
        host.step();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void setHomeThenDeleteCitiesUpdatesProviderAndLists() {
        assertEquals("Zurich", name(1));
        // List position 0, the located city, shows the location icon rather than the home icon.
        assertEquals(R.drawable.ic_default_location_city_addcity, icon(0));
        choose(2, host.app.getString(R.string.city_set_default));
        assertEquals("0", host.row(1, "is_default"));
        // Setting Tokyo as home moves the flag from row 1 to row 3.
        assertEquals("1", host.row(3, "is_default"));
        assertEquals(R.drawable.ic_default_city_addcity, icon(2));

        choose(1, host.app.getString(R.string.typeb_weather_delete_city));
        confirm();
        // Deleting Zurich removes row 2 and its entry in every list; the uris left are 1;3, so
        // they are not renumbered.
        assertNull(host.row(2, "cityname"));
        assertEquals("Madrid;Tokyo", host.pref("AllCityName"));
        assertEquals("cityId:301;cityId:502", host.pref("AllCityLocation"));
        assertEquals("1;3", host.pref("AllCityUri"));

        // Position 1 is now Tokyo, the home city; deleting it moves the home flag back to row 1.
        choose(1, host.app.getString(R.string.typeb_weather_delete_city));
        confirm();
        assertNull(host.row(3, "cityname"));
        assertEquals("1", host.row(1, "is_default"));
        assertEquals("Madrid", host.pref("AllCityName"));
    }

    @Test
    public void menusFollowTheRowAndReplaceAndAddOpenTheAddScreen() {
        // Row 0's menu has a single item, and that item is disabled.
        assertEquals(1, menu(0).getListView().getCount());
        ListView items = menu(0).getListView();
        assertFalse(items.getAdapter().getView(0, null, items).isEnabled());
        menu(0).dismiss();
        choose(1, host.app.getString(R.string.city_replace));
        // The replace item only starts CityAdd with slot 1.
        Intent replace = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CityAdd.class.getName(), replace.getComponent().getClassName());
        assertEquals(1, replace.getIntExtra("replaceCity", 0));

        Activity manager = Robolectric.buildActivity(CityManager.class).setup().get();
        // Lets delayed work posted by the new activity run before its views are used.
        host.wait(Duration.ofMillis(100));
        manager.findViewById(R.id.add_city).performClick();
        assertEquals(true, shadowOf(manager).getNextStartedActivity().getBooleanExtra("addOrReplace", false));
        // Two more cities make five, and with five the add button is disabled.
        host.addCity("Paris", "cityId:504", "4");
        host.addCity("Sydney", "cityId:601", "5");
        Activity full = Robolectric.buildActivity(CityManager.class).setup().get();
        host.wait(Duration.ofMillis(100));
        assertFalse(full.findViewById(R.id.add_city).isEnabled());
    }

    private String name(int row) {
        // Reads the child view at that position, so it only works for rows that are laid out.
        return ((TextView) list.getChildAt(row).findViewById(android.R.id.title)).getText().toString();
    }

    private int icon(int row) {
        ImageView icon = list.getChildAt(row).findViewById(R.id.homeIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Taps a row, which opens its menu. */
    private AlertDialog menu(int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        host.step();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(int row, String item) {
        AlertDialog menu = menu(row);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Items are matched by text; a label not in the menu clicks nothing and leaves the
            // menu open.
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.step();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }
}
