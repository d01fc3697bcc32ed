/*
 * Drives the weather settings screen and the app's broadcasts under Robolectric, starting from a
 * Madrid location. It checks what ends up in the WeatherSetting preferences, in the stored weather
 * rows and in the shadow alarm manager. Each test uses a fresh AppHost and acts through preference
 * taps or sent intents. It then calls host.step or host.runUntil before asserting, because the app
 * reacts later rather than inside the call. The device-config tests change static
 * ExtendConfigHelper switches, so close turns those off after every test.
 */
package com.talletia.appwidget.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings, the refresh schedule, the retry on mobile data, device config. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;
    /**
     * Shadow of the app's AlarmManager. getNextScheduledAlarm gives null once nothing is
     * scheduled, which is how two tests see a cancelled refresh.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void locatedInMadrid() throws Exception {
        host = new AppHost();
        // Row 1, which the tests read and rewrite, belongs to the city located from this latitude
        // and longitude.
        host.locate(40.4, -3.7);
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void close() {
        host.close();
        // These switches are static, so their values can outlive a test. Turning them off keeps a
        // device config decoded here from changing the defaults that the next test reads.
        ExtendConfigHelper.ExCfgWeatherWidgetEnable = false;
        ExtendConfigHelper.ExCfgDefaultUnitEnable = false;
        ExtendConfigHelper.ExCfgWeatherWidgetAutoUpdateEnable = false;
        ExtendConfigHelper.ExCfgWeatherWidgetBootUpdateEnable = false;
        ExtendConfigHelper.ExCfgNeedAttentionEnable = false;
    }

    @Test
    public void unitChangeRewritesEveryStoredTemperatureTruncated() throws Exception {
        // The summary starts at °C. Position 0 is therefore the unit list, and its entry 1
        // switches to Fahrenheit, stored as unit "1".
        PreferenceActivity settings = Robolectric.buildActivity(WeatherSettings.class).setup().get();
        assertEquals("°C", settings.findPreference("temperature_unit").getSummary());
        choose(settings, 0, 1);
        assertEquals("1", host.pref("unit"));
        // Every stored column is converted, current and forecast alike. c_temp reads 50 in
        // Fahrenheit, and 10 again after switching back, since 10×9/5+32 = 50.
        host.runUntil(() -> "50".equals(host.row(1, "c_temp")));
        assertEquals("48", host.row(1, "c_apptemp"));
        assertEquals("35", host.row(1, "f_mintemp"));
        // Back in Celsius the results are cut, not rounded. 48 gives (48−32)×5/9 = 8.9, kept as 8,
        // and 35 gives 1.7, kept as 1.
        choose(settings, 0, 0);
        host.runUntil(() -> "10".equals(host.row(1, "c_temp")));
        assertEquals("8", host.row(1, "c_apptemp"));
        assertEquals("1", host.row(1, "f_mintemp"));
    }

    @Test
    public void autoUpdateIntervalAndLocationChoicesAreStoredAndScheduled() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(WeatherSettings.class).setup().get();
        assertEquals("Every 6 hours", settings.findPreference("update_interval").getSummary());
        // Position 2 is the interval list. Entry 0 stores refreshTime "0", which
        // refreshAlarmFollowsTheIntervalAndCancels maps to half an hour.
        choose(settings, 2, 0);
        assertEquals("0", host.pref("refreshTime"));
        host.step();
        // The next alarm is due exactly one interval after AppHost.now(), so the schedule counts
        // from the moment of the change.
        assertEquals(AppHost.now() + AlarmManager.INTERVAL_HALF_HOUR, alarms.getNextScheduledAlarm().triggerAtTime);
        // The pause keeps the next request apart from this one. bootLocates... shows that a
        // request two seconds after another leaves lastUpateTime unchanged.
        host.wait(Duration.ofSeconds(5));
        // Position 1 is the automatic-update switch. Turning it off also removes the scheduled
        // refresh alarm.
        click(settings, 1);
        assertEquals("false", host.pref("autoUpdate"));
        host.step();
        assertNull(alarms.getNextScheduledAlarm());
        // Position 3 is the location switch, stored as weatherLocationSetting.
        click(settings, 3);
        assertEquals("false", host.pref("weatherLocationSetting"));
    }

    @Test
    public void refreshAlarmFollowsTheIntervalAndCancels() {
        // A refreshTime of i selects intervals[i]: 0 is half an hour, 2 is six hours and 4 is a
        // day.
        long[] intervals = { AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HOUR, 6 * AlarmManager.INTERVAL_HOUR,
                12 * AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY };
        for (int i = 0; i < intervals.length; i++) {
            // The value is written straight into the WeatherSetting file. The set-next-refreshtime
            // broadcast then makes the app read it and reschedule.
            host.app.getSharedPreferences("WeatherSetting", 0).edit().putInt("refreshTime", i).commit();
            host.app.sendBroadcast(new Intent("zte_weather_set_next_refreshtime"));
            host.step();
            // For example, refreshTime 3 gives an alarm at now + 12 × INTERVAL_HOUR.
            assertEquals(AppHost.now() + intervals[i], alarms.getNextScheduledAlarm().triggerAtTime);
            host.wait(Duration.ofSeconds(5));
        }
        // The cancel broadcast removes the alarm whatever refreshTime holds.
        host.app.sendBroadcast(new Intent("zte_weather_cancel_auto_refresh"));
        host.step();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void bootLocatesOnlyWithTheLocationSettingAndSoonRequestsAreIgnored() throws Exception {
        // The location switch starts out on, so this boot starts locating. The GPS fix given
        // afterwards names row 1 Tokyo.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        host.wait(Duration.ofSeconds(5));
        host.fix("gps", 35.7, 139.7);
        host.runUntil(() -> "Tokyo".equals(host.row(1, "cityname")));
        host.wait(Duration.ofSeconds(5));
        // With the switch off, a second boot must not relocate. Its lastUpateTime is kept so that
        // any later update would show.
        host.app.getSharedPreferences("WeatherSetting", 0).edit().putBoolean("weatherLocationSetting", false).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        long last = Long.parseLong(host.pref("lastUpateTime"));
        host.wait(Duration.ofSeconds(2));
        // Two seconds after the boot, this refresh request leaves lastUpateTime untouched.
        host.app.sendBroadcast(new Intent("zte_weather_set_next_refreshtime"));
        host.step();
        assertEquals(last, Long.parseLong(host.pref("lastUpateTime")));
        host.wait(Duration.ofSeconds(5));
        // A later Madrid fix leaves row 1 at Tokyo, because locating stays off.
        host.fix("gps", 40.4, -3.7);
        host.step();
        assertEquals("Tokyo", host.row(1, "cityname"));
    }

    @Test
    public void mobileDataRestartsAFailedAutoUpdateOnceInTenMinutes() throws Exception {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager is registered for the default data subscription and reports
        // data on. A manager the app gets for that subscription therefore sees mobile data
        // enabled.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        shadowOf(phone).setDataEnabled(true);
        // autoUpdateFlag false marks the last automatic update as not done. The connectivity
        // change restarts it and stamps autoUpdateTime with the current time.
        host.app.getSharedPreferences("WeatherSetting", 0).edit().putBoolean("autoUpdateFlag", false).commit();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
        assertEquals(String.valueOf(AppHost.now()), host.pref("autoUpdateTime"));
        host.runUntil(() -> "true".equals(host.pref("autoUpdateFlag")));
        // Nine minutes later is still inside the ten-minute window, so a second failure followed
        // by a connectivity change starts nothing.
        host.wait(Duration.ofMinutes(9));
        host.app.getSharedPreferences("WeatherSetting", 0).edit().putBoolean("autoUpdateFlag", false).commit();
        int sent = shadowOf(host.app).getBroadcastIntents().size();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
        // The one new broadcast is the test's own CONNECTIVITY_ACTION. A restart would have added
        // another.
        assertEquals(sent + 1, shadowOf(host.app).getBroadcastIntents().size());
    }

    @Test
    public void deviceConfigWinsOverResourcesUntilAMalformedValue() throws Exception {
        // With no device config decoded, unit 0 and automatic update on come from the app's
        // resources.
        assertEquals(0, AlmostNexusSettingsHelper.getDefaultUnit(host.app));
        assertTrue(AlmostNexusSettingsHelper.isWeatherWidgetAutoUpdate(host.app));
        // A valid file returns true and overrides the resources. FALSE and no both read as false,
        // as the asserts that follow show.
        assertTrue(ExtendConfigHelper.decodeXmlFileExtendCustom(host.app, config(
                "<integer name=\"default_unit\">1</integer><bool name=\"config_autoUpdate\">false</bool>"
                + "<bool name=\"config_bootUpdate\">FALSE</bool><bool name=\"config_needAttention\">no</bool>"
                + "<bool name=\"config_need_weather_widget\">true</bool>")));
        assertEquals(1, AlmostNexusSettingsHelper.getDefaultUnit(host.app));
        assertFalse(AlmostNexusSettingsHelper.isWeatherWidgetAutoUpdate(host.app));
        assertFalse(AlmostNexusSettingsHelper.isDefaultBootUpdate(host.app));
        assertFalse(AlmostNexusSettingsHelper.needAttentionDialog(host.app));
        // The integer F makes decoding return false. Entries before it still apply (automatic
        // update is back on), while entries after it don't (boot update stays off).
        assertFalse(ExtendConfigHelper.decodeXmlFileExtendCustom(host.app, config(
                "<bool name=\"config_autoUpdate\">true</bool><integer name=\"default_unit\">F</integer>"
                + "<bool name=\"config_bootUpdate\">true</bool>")));
        assertTrue(AlmostNexusSettingsHelper.isWeatherWidgetAutoUpdate(host.app));
        assertFalse(AlmostNexusSettingsHelper.isDefaultBootUpdate(host.app));
    }

    @Test
    public void serviceRunsAndRestartsWithTheWidgetTurnedOffByTheDeviceConfig() throws Exception {
        // need_weather_widget false switches the widget off through the device config.
        // host.service is then destroyed and cleared, so the service that placing a widget brings
        // up can take its place.
        ExtendConfigHelper.decodeXmlFileExtendCustom(host.app, config("<bool name=\"config_need_weather_widget\">false</bool>"));
        host.service.destroy();
        host.service = null;
        host.step();
        // Even with the widget switched off by config, placing one leaves a running service in
        // host.service, which the next line destroys.
        shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(TypeBWeatherWidget.class, R.layout.typeb_weather_widget);
        host.step();
        host.service.destroy();
        // Destroying that service asks for WeatherService to be started again.
        assertEquals(WeatherService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }

    private static File config(String entries) throws Exception {
        File file = File.createTempFile("configWeather", ".xml");
        // Wraps the entries in a config root, the form decodeXmlFileExtendCustom reads. The bytes
        // use the platform's default charset.
        Files.write(file.toPath(), ("<config>" + entries + "</config>").getBytes());
        return file;
    }

    /** Taps the preference at the given position. */
    private void click(PreferenceActivity settings, int position) {
        // The position also serves as the item id.
        settings.getListView().performItemClick(null, position, position);
        host.step();
    }

    /** Taps a list preference and picks the given entry in its dialog. */
    private void choose(PreferenceActivity settings, int position, int entry) {
        click(settings, position);
        // The latest alert dialog is the list dialog opened by the click above. The step after
        // picking lets the choice be stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        host.step();
    }
}
