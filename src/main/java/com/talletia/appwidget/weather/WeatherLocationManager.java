/*
 * Runs a positioning pass for a service and passes each accepted fix on as an explicit
 * weather-data broadcast. Construction registers a receiver for the "weather_city_location"
 * action, and that broadcast either starts positioning or first shows a dialog that leads to the
 * location settings. startLocation registers one listener per enabled provider (GPS, network) and
 * posts a two-minute timeout on the handler. Fixes go through isBetterLocation, which updates the
 * stored coordinates and triggers getLocationData. Listeners are removed on a GPS fix, on a
 * network fix (network only), when a provider is disabled, on timeout, or in onDelete, which the
 * owner must call to unregister the receiver.
 */
package com.talletia.appwidget.weather;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

public class WeatherLocationManager {

    private LocationManager locationManager;
    private LocationListener networkListner;
    /**
     * True while the matching listener is registered; startLocation does nothing unless both are
     * false, and the remove methods clear them.
     */
    private boolean isLocationListenerGpsSet = false;
    private boolean isLocationListenerNetworkSet = false;
    /**
     * Best fix so far. It is never reset, so it carries over between runs and decides both whether
     * a new fix replaces it and whether the timeout shows the failure toast.
     */
    private Location currentLocation;
    private double myLatitude;
    private double myLongitude;
    private boolean mRegisterReceiver = false;
    private String toast;

    /**
     * Sole message code the handler acts on; posted by startLocation, cancelled on a GPS fix and
     * in onDelete.
     */
    private static final int SERVICE_LOCATION_MSG_TIMEOUT = 801;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so the
     * timeout runs on that thread.
     */
    private Handler myHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (SERVICE_LOCATION_MSG_TIMEOUT == msg.what) {
                doLocationTimeout();
            }
        }
    };

    private SharedPreferences locationPref;
    private LocationListener gpsListener;
    private Service mService;

    public WeatherLocationManager(Service service) {
        mService = service;
        init();
    }

    /**
     * Reads the failure text once and registers the receiver only if it is not yet registered; the
     * flag lets onDelete unregister exactly once.
     */
    private void init() {
        locationPref = mService.getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE);
        toast = mService.getString(R.string.widget_weather_location_fail);

        if (!mRegisterReceiver) {
            final IntentFilter locationFilter = new IntentFilter("weather_city_location");
            mService.registerReceiver(mCityLocationReceiver, locationFilter);
            mRegisterReceiver = true;
        }
    }

    /**
     * Stops both providers when the two-minute wait ends. The toast shows only if no fix has been
     * stored at all, including fixes from earlier runs. Exceptions are printed and swallowed so
     * the handler keeps working.
     */
    private void doLocationTimeout() {
        try {
            removeGpsLocationListener();
            removeNetworkLocationListener();
            if (null == currentLocation) {
                Toast.makeText(mService, toast, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a run unless one is already active, asking each provider for updates at least 1000 ms
     * and 10 m apart. If neither provider is enabled, no listener is set, no timeout is posted and
     * nothing is reported.
     */
    public void startLocation() {
        if (locationManager == null) {
            locationManager = (LocationManager) mService.getSystemService(Context.LOCATION_SERVICE);
        }

        if (!isLocationListenerGpsSet && !isLocationListenerNetworkSet) {
            // New listener instances each run; the remove methods pass these same instances to
            // removeUpdates.
            networkListner = new MyLocationListner();
            gpsListener = new MyLocationListner();

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.i("zy", "test location___________ GPS_PROVIDER is Enabled.....");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10,
                        gpsListener);
                isLocationListenerGpsSet = true;
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.i("zy", "test location___________ NETWORK_PROVIDER is Enabled.....");
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10,
                        networkListner);
                isLocationListenerNetworkSet = true;
            }

            if (isLocationListenerGpsSet || isLocationListenerNetworkSet) {
                Message message = new Message();
                message.what = SERVICE_LOCATION_MSG_TIMEOUT;
                // Clearing first keeps at most one pending timeout, due 120000 ms from now.
                myHandler.removeMessages(SERVICE_LOCATION_MSG_TIMEOUT);
                myHandler.sendMessageDelayed(message, TWO_MINUTES);
            }

        }
    }

    /**
     * Shared by both providers; the provider recorded in each fix, not the listener instance,
     * decides which listeners are removed.
     */
    private class MyLocationListner implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {

                // The first fix is always taken; later ones only if isBetterLocation agrees, and
                // each accepted fix sends a new data request.
                if (currentLocation != null) {
                    if (isBetterLocation(location, currentLocation)) {
                        currentLocation = location;
                        updateLocation(location);
                    }
                } else {
                    currentLocation = location;
                    updateLocation(location);
                }

                // A network fix stops only the network listener, so GPS and the timeout keep
                // running; a fix from any other provider ends the run and cancels the timeout.
                if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                    removeNetworkLocationListener();
                } else {
                    removeNetworkLocationListener();
                    removeGpsLocationListener();
                    myHandler.removeMessages(SERVICE_LOCATION_MSG_TIMEOUT);
                }

            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        /**
         * Disabling a provider stops its listener; any provider name other than network is treated
         * as GPS.
         */
        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                removeNetworkLocationListener();
            } else {
                removeGpsLocationListener();
            }
        }

    }

    /**
     * Stores the coordinates in the fields that getLocationData reads right after.
     */
    private void updateLocation(Location location) {
        myLatitude = location.getLatitude();
        myLongitude = location.getLongitude();
        Log.i("zy", "test location___________ myLatitude = " + myLatitude + ";myLongitude = "
                + myLongitude);
        getLocationData();
    }

    /**
     * Sends the coordinates as an explicit broadcast to the request receiver in this package, with
     * requestUri fixed at "1"; WeatherManager.refreshData sends the same action carrying a city id
     * instead.
     */
    private void getLocationData() {
        Intent mIntent = new Intent();
        mIntent.setAction("zte_weather_get_weather_data");
        mIntent.putExtra("weather_city_latitude", myLatitude);
        mIntent.putExtra("weather_city_longitude", myLongitude);
        mIntent.putExtra("requestUri", "1");
        ComponentName comp = new ComponentName(mService.getPackageName(),
                "com.talletia.appwidget.weather.WeatherRequestReceiver");
        mIntent.setComponent(comp);
        mService.sendBroadcast(mIntent);
    }

    /**
     * The null check covers calls made before startLocation ever ran, such as from onDelete.
     */
    private void removeGpsLocationListener() {
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            isLocationListenerGpsSet = false;
        }
    }

    private void removeNetworkLocationListener() {
        if (networkListner != null) {
            locationManager.removeUpdates(networkListner);
            isLocationListenerNetworkSet = false;
        }
    }

    /**
     * Returns true when the new fix should replace the current one. Time decides first, then
     * accuracy in metres, where smaller is better. For example, with an old fix of 30 m and a new
     * one of 50 m the delta is 20, so the new fix is kept only if it is newer and from the same
     * provider. A delta above 200 is rejected even then.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

        if (currentBestLocation == null) {

            return true;
        }

        // 检查新的Location是否比当前的好
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // 如果在两分钟之前，就要替换
        if (isSignificantlyNewer) {
            return true;
        }
        // 如果比之前的数据差很多，就不要替换
        else if (isSignificantlyOlder) {
            return false;
        }

        // 检查准确度
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // 检查2个Location的提供者是否相同
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and
        // accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Two minutes in ms (120000), used both as the freshness window and as the timeout delay.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /** 检查2个Locaiton的Provider是否相同 **/
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * When both providers are enabled, positioning starts at once. Otherwise the dialog is shown
     * only when the settings helper asks for it, and if it does not, positioning starts with
     * whichever provider is on.
     */
    private final BroadcastReceiver mCityLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("zy", "Receive city location broadcast....");
            if (checkGpsAndNetworkAvailable(context)) {
                startLocation();
            } else {
                if(AlmostNexusSettingsHelper.needAttentionDialog(context)){
                    showDialog(context);
                }else{
                    startLocation();
                }
            }
        }
    };

    /**
     * Unregisters the receiver once, stops both providers and drops any pending timeout.
     */
    public void onDelete() {
        if (null != mCityLocationReceiver && mRegisterReceiver) {
            mService.unregisterReceiver(mCityLocationReceiver);
            mRegisterReceiver = false;
        }
        removeGpsLocationListener();
        removeNetworkLocationListener();
        myHandler.removeMessages(SERVICE_LOCATION_MSG_TIMEOUT);
    }

    /**
     * True only if both providers are on in the secure settings; one alone leads to the dialog
     * check.
     */
    private boolean checkGpsAndNetworkAvailable(Context context){
        ContentResolver res = context.getContentResolver();
        boolean isGpsEnabled = Settings.Secure.isLocationProviderEnabled(res, LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = Settings.Secure.isLocationProviderEnabled(res, LocationManager.NETWORK_PROVIDER);
        return isGpsEnabled && isNetworkEnabled;
    }

    /**
     * The window type is set to system alert, which lets the dialog show from a non-activity
     * context. The positive button opens the location source settings in a new task, and the
     * negative button only closes the dialog.
     */
    private void showDialog(final Context context){
        AlertDialog mDialog = new AlertDialog.Builder(context)
        .setTitle(R.string.location_services_notice)
        .setMessage(R.string.need_location_services)
        .setPositiveButton(R.string.location_services_settings, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent locationServiceIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                locationServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(locationServiceIntent);
            }
        })
        .setNegativeButton(R.string.location_services_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDialog.show();
    }
}
