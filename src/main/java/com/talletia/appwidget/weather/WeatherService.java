/*
 * Fetches weather for one city or for every saved city and writes each result into a content
 * provider row that widgets read. onStart sorts each incoming intent three ways: it starts device
 * location, asks the widget updater to query, or queues a DownloadTask. That task copies the
 * request into the instance fields id, name, uriId, oldId and the coordinates, then calls
 * getWeatherData, which reads those fields to build the request and pick the row. Because those
 * fields carry the city between steps, they must be set before each getWeatherData call. City
 * lists and settings live in the "WeatherSetting" preferences, and toasts reach the main thread
 * through mHandler.
 */
package com.talletia.appwidget.weather;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

public class WeatherService extends Service{
    
    
    /**
     * Holds the city location string, and uriFormat overwrites it with its URL-encoded form, so
     * after a fetch it can differ from oldId.
     */
    private String id = "";
    private String name = "";
    /**
     * Appended to uriPrex to address the provider row; when null, getWeatherData fetches but
     * writes nothing.
     */
    private String uriId = "";
    private WeatherRequest mWeatherReqs;
    private WeatherInfo mWeatherInfo;
    private WeatherWidgetDataUpdate mWeatherWidgetDataUpdate = null;
    public static String uriPrex = "content://com.android.ztewidget2d.weather/weather/";
    private SharedPreferences settingPref;
    /**
     * Set true by every intent and cleared after the first failure toast, so a loop over saved
     * cities shows at most one failure toast per intent.
     */
    private boolean toastFlag = false;
    /**
     * Latitude and longitude use -1 to mean no coordinates; only latitude is tested for that
     * value.
     */
    private double weatherLatitude;
    private double weatherLongitude;    
    private WeatherLocationManager mWeatherLocationManager;
    private SharedPreferences.Editor cityLocationPrefEditor;
    /**
     * Set only in the all-cities loop, then read and reset by getWeatherData once it has recorded
     * the outcome.
     */
    private boolean autoUpdate = false;
    /**
     * Unencoded copy of the city location, written to the "cityid" column for named cities.
     */
    private String oldId = "";
    
    @Override
    public void onCreate(){
        mWeatherReqs = new WeatherRequest();   
        // Reads go through settingPref and writes through cityLocationPrefEditor; both point to
        // the same "WeatherSetting" file, so committed writes show up in later reads.
        settingPref = getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE);
        cityLocationPrefEditor = getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE).edit();
        
        ExtendConfigHelper.Check(WeatherService.this);
        // The widget updater is built unless the extended config is enabled and turns it off, so
        // every use must check it for null.
        boolean isNeedWeatherWidget = true;
        if (ExtendConfigHelper.ExCfgWeatherWidgetEnable) {
            isNeedWeatherWidget = ExtendConfigHelper.exCfgNeedWeatherWidget;
        }
        if (isNeedWeatherWidget && mWeatherWidgetDataUpdate == null) {
            mWeatherWidgetDataUpdate = new WeatherWidgetDataUpdate(this);
        }
        
        // The location manager is always created, and onDestroy calls it without a null check.
        if (mWeatherLocationManager == null) {
            mWeatherLocationManager = new WeatherLocationManager(this);
        }
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {    
        super.onStart(intent, startId);
        
        // A null intent does nothing.
        if (intent != null) {
            toastFlag = true;
            
            boolean firstCityLocation = intent.getBooleanExtra("weather_city_location_first", false);
            // The extra key contains a space and must match the sender's key exactly.
            boolean bootLocation = intent.getBooleanExtra("weather_city_location_when boot", false);
            boolean defaultBootUpdate = AlmostNexusSettingsHelper.isDefaultBootUpdate(this);
            // The user's saved choice wins, and the helper's default applies only when none is
            // stored.
            boolean locationSetting = settingPref.getBoolean("weatherLocationSetting", defaultBootUpdate);
            
            Log.e("WeatherDebug", "locationSetting :: " + locationSetting);
            
            // A first-location request always starts locating, and a boot request does so only
            // when the setting allows it. A boot request without the setting does nothing. Any
            // other intent goes to a widget query if it has "widgetRequestFirst", or otherwise to
            // a download.
            if ((firstCityLocation) || (bootLocation && locationSetting)) {
                mWeatherLocationManager.startLocation();
                Log.e("WeatherDebug", "mWeatherLocationManager.startLocation... :: ");
            } else {
                if (!bootLocation) {
                    String firstFlag = intent.getStringExtra("widgetRequestFirst");
                    if (firstFlag != null) {
                        if (mWeatherWidgetDataUpdate != null) {
                            mWeatherWidgetDataUpdate.query();
                        }
                    } else {
                        getWeatherConditions(intent);
                    }
                }
            }
        }
    }
    
    /**
     * Missing extras leave the strings null and the coordinates -1, and doInBackground relies on
     * exactly those values to choose between a single fetch and all saved cities.
     */
    private void getData(Intent intent) {
        id = intent.getStringExtra("requestDataCity");
        oldId = intent.getStringExtra("requestDataCity");   //store the old city id
        name = intent.getStringExtra("requestDataCityName");
        uriId = intent.getStringExtra("requestUri");
        weatherLatitude = intent.getDoubleExtra("weather_city_latitude", -1);
        weatherLongitude = intent.getDoubleExtra("weather_city_longitude", -1);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.d("haha", "WeatherService onDestroy...");
        
        // Releases the location manager and widget updater before starting the service again.
        mWeatherLocationManager.onDelete();
        if (mWeatherWidgetDataUpdate != null) {
            mWeatherWidgetDataUpdate.onDelete(this);
        }
        
        // restart the service so it keeps running
        Intent intent = new Intent();
        intent.setClass(this, WeatherService.class);
        // The restart intent has no extras, so onStart sends it to getWeatherConditions. There
        // getData sets id to null and latitude to -1, which makes DownloadTask refresh every saved
        // city.
        startService(intent);
    }
    
    private void getWeatherConditions(Intent intent) {
        // A freshly built task is always PENDING, so the status check passes and each call queues
        // a new task.
        AsyncTask<Intent, Void, Integer> mTask = new DownloadTask();
        if (mTask.getStatus() == AsyncTask.Status.PENDING) {
                mTask.execute(intent);
        }              
    }    
   
    
    /**
     * Runs getWeatherData off the main thread; it passes the city through the instance fields, so
     * each field must be set before each call. The tasks run one at a time, and each sets the
     * fields from its own request, so a later start cannot change them under a running task.
     */
    private class DownloadTask extends AsyncTask<Intent, Void, Integer> {
        @Override
        protected Integer doInBackground(Intent... args) {
            // Resets the shared fields from this task's own intent before anything reads them.
            getData(args[0]);
            String allCityNames = settingPref.getString("AllCityName", null);
            String allCityLocations = settingPref.getString("AllCityLocation", null);
            String allCityUris = settingPref.getString("AllCityUri", null);
            // no city given: update every saved city
            if ((id == null) && (weatherLatitude == -1)) {
                if (allCityNames == null) {
                    // With no saved cities the task returns -1; onPostExecute does not look at the
                    // result.
                    return -1;
                }
                else {
                    // The three lists are parallel: entry i of each belongs to the same city. For
                    // example, locations "cityId:0;X" skip the first city and fetch only X, using
                    // the second name and URI.
                    String[] allCitys = allCityNames.split(";");
                    String[] allLocations = allCityLocations.split(";");
                    String[] allUris = allCityUris.split(";");
                
                    for (int i=0; i<allCitys.length; i++) {
                        // Coordinates stay -1 on this path, so getWeatherData builds the
                        // "location=" form from id.
                        id = allLocations[i];
                        oldId = allLocations[i];
                        name = allCitys[i];
                        uriId = allUris[i];
                        if (!"cityId:0".equals(id)){
                            autoUpdate = true;
                            getWeatherData();
                        }
                    }
                }
            } else {
                // A single request uses the coordinates if a latitude was given, and id otherwise.
                getWeatherData();
            }            
            
            return 1;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            if (isCancelled()) {
                return;
            }
        }
    
    }
    
    /**
     * Replaces id with its UTF-8 URL encoding, e.g. "New York" becomes "New+York". If encoding
     * throws, id is left unchanged. A second call would encode again, so id must be reset before
     * each fetch.
     */
    private void uriFormat(String location) {
        try
        {         
            id = URLEncoder.encode(location, "UTF-8");        
        }       
        catch (Exception e)      
        {          
            Log.e("zy", "encoding transferred error!");
        }
    }
    
    private void getWeatherData() {
        // The start and cancel broadcasts bracket the fetch so listeners can show progress while
        // it runs.
        startRefreshAnimation();
        
        int defaultUnit = AlmostNexusSettingsHelper.getDefaultUnit(this);
        int metric = settingPref.getInt("unit", defaultUnit); 
        
        // A stored unit of 0 sends "&metric=1", and any other value sends "&metric=0".
        if (metric == 0) {
            mWeatherReqs.setMetric("&metric=1");
        } else {
            mWeatherReqs.setMetric("&metric=0");
        }
        
        String cityParam;
        if (weatherLatitude != -1) {
            // Latitude 40.5 and longitude -3.2 give "slat=40.5&slon=-3.2".
            cityParam = "slat=" + weatherLatitude + "&slon=" + weatherLongitude;
        } else {
            uriFormat(id);
            cityParam = "location=" + id;
        }
        
        mWeatherReqs.setReqCity(cityParam);
        // getWeatherInfo is read right after this call, so the fetch is taken as finished once
        // startParseXml returns.
        mWeatherReqs.startParseXml();
        
        mWeatherInfo = mWeatherReqs.getWeatherInfo();
        
        cancelRefreshAnimation();
        
        boolean autoUpdateSuccessed = false;
       
        // Without a row URI there is no save, no toast and no autoUpdateFlag write.
        if (uriId != null) {
            // The fetch counts as failed if the info is null or if any of city name, city id,
            // current, max or min temperature is an empty string.
            if ((mWeatherInfo == null) || "".equals(mWeatherInfo.getCityName()) || "".equals(mWeatherInfo.getCityId())
                    || "".equals(mWeatherInfo.getCurrentTemp()) || "".equals(mWeatherInfo.getCurrentTempMax())
                    || "".equals(mWeatherInfo.getCurrentTempMin())) {
                // After a failure, a named city has its row rewritten with just its saved name and
                // old id, and a located city's row is left alone.
                if (weatherLatitude == -1) {
                    mWeatherInfo = new WeatherInfo();
                    mWeatherInfo.setCityName(name);
                    saveOldCondition(mWeatherInfo);
                }
                
                if (toastFlag) {
                    toastFlag = false;
                    // The message goes through mHandler because this runs on the task's background
                    // thread, while the toast is shown from the handler's thread.
                    Message message = new Message();
                    message.what = 291;
                    mHandler.sendMessage(message);
                }
            } else {
                autoUpdateSuccessed = true;
                
                // A named city keeps its saved name instead of the server's, and a located city
                // stores the server's name and id in the preferences.
                if (weatherLatitude == -1) {
                    mWeatherInfo.setCityName(name);
                } else {
                    //save location city information into shared preferences
                    saveLocationSharedPreferences(mWeatherInfo);
                }
                
                saveCondition(mWeatherInfo);
                // The date check runs only after a successful save, so a failed fetch never
                // triggers the date toast.
                checkSystemTime(mWeatherInfo);
            }
            
            if (autoUpdate) {
                // Each city in the loop overwrites this flag, so after a batch it reflects only
                // the last city fetched.
                cityLocationPrefEditor.putBoolean("autoUpdateFlag", autoUpdateSuccessed);
                cityLocationPrefEditor.commit();
                
                autoUpdate = false;
            }
        }
    }
    
    /**
     * Treats index 0 of the name and location lists as the located city's slot and replaces it in
     * place. It does nothing when no names are saved, and AllCityUri is left unchanged.
     */
    private void saveLocationSharedPreferences(WeatherInfo mWeatherInfo) {
      //save location city information into shared preferences
        String allCitys = settingPref.getString("AllCityName", null);
        String allCityLocations = settingPref.getString("AllCityLocation", null);
        
        ArrayList<String> cityList = new ArrayList<String>();
        ArrayList<String> cityLocation = new ArrayList<String>();
        
        if (allCitys != null){
            String[] citys = allCitys.split(";");
            for (int i=0; i<citys.length; i++){
                cityList.add(citys[i]);
            }
            
            String[] allLocations = allCityLocations.split(";");
            for (int i=0; i<allLocations.length; i++){
                cityLocation.add(allLocations[i]);
            }
                        
            cityList.remove(0);               //remove the location city item
            cityList.add(0, mWeatherInfo.getCityName());
            // A server city id of "123" is stored as "cityId:123", the same form saveCondition
            // writes for located cities.
            String cityId = "cityId:" + mWeatherInfo.getCityId();
            
            cityLocation.remove(0);           //also remove the location city id
            cityLocation.add(0, cityId);     //insert the new location city id            
            
            if (! cityList.isEmpty()) {
                // Joins the entries with ";", e.g. ["A","B"] becomes "A;B", which matches the
                // split used when reading.
                StringBuffer newCitysNames = new StringBuffer();
                for (int i=0; i<cityList.size(); i++) {
                    if (i==0) {
                        newCitysNames.append(cityList.get(i));
                    } else {
                        newCitysNames.append(";").append(cityList.get(i));
                    }
                }
                
                StringBuffer newCitysLocation = new StringBuffer();
                for (int i=0; i<cityLocation.size(); i++){
                    if (i==0) {
                        newCitysLocation.append(cityLocation.get(i));
                    }else {
                        newCitysLocation.append(";").append(cityLocation.get(i));
                    }
                }
                 
                cityLocationPrefEditor.putString("AllCityName", newCitysNames.toString());
                cityLocationPrefEditor.putString("AllCityLocation", newCitysLocation.toString());
                // Also records the located city's id under its own key, next to the updated lists.
                cityLocationPrefEditor.putString("weatherLocationCityId", cityId);
                cityLocationPrefEditor.commit();
            }
        }
    }
    
    private void saveCondition(WeatherInfo mWeatherConditions) {
        ContentValues cv = new ContentValues();
        cv.put("cityname", mWeatherConditions.getCityName());
        if (weatherLatitude != -1) {
            // Located cities take their id from the response, while named cities keep the id they
            // were requested with.
            cv.put("cityid", "cityId:" + mWeatherConditions.getCityId());
        }else {
            cv.put("cityid", oldId);
        }
        // The refresh time is the device clock at save time, while f_reporttime comes from the
        // response.
        cv.put("c_reporttime", getRefreshTime());
        cv.put("c_temp", mWeatherConditions.getCurrentTemp());
        cv.put("c_condition", mWeatherConditions.getCurrentConditionImg());
        cv.put("f_maxtemp", mWeatherConditions.getCurrentTempMax());
        cv.put("f_mintemp", mWeatherConditions.getCurrentTempMin());
        cv.put("c_text", mWeatherConditions.getCurrentConditionText());
        cv.put("f_condition1", mWeatherConditions.getForecastCondition1());
        cv.put("f_condition2", mWeatherConditions.getForecastCondition2());     
        cv.put("f_maxtemp1", mWeatherConditions.getForecastTempMax1());
        cv.put("f_maxtemp2", mWeatherConditions.getForecastTempMax2());  
        cv.put("f_mintemp1", mWeatherConditions.getForecastTempMin1());
        cv.put("f_mintemp2", mWeatherConditions.getForecastTempMin2());
        cv.put("f_reporttime", mWeatherConditions.getReportTime());
        cv.put("f_week1", mWeatherConditions.getForecastWeek1());
        cv.put("f_week2", mWeatherConditions.getForecastWeek2());
        cv.put("f_condition3", mWeatherConditions.getForecastCondition3());
        cv.put("f_week3", mWeatherConditions.getForecastWeek3());
        cv.put("f_maxtemp3", mWeatherConditions.getForecastTempMax3());
        cv.put("f_mintemp3", mWeatherConditions.getForecastTempMin3());  
        cv.put("f_condition4", mWeatherConditions.getForecastCondition4());
        cv.put("f_week4", mWeatherConditions.getForecastWeek4());
        cv.put("f_maxtemp4", mWeatherConditions.getForecastTempMax4());
        cv.put("f_mintemp4", mWeatherConditions.getForecastTempMin4());
        cv.put("c_apptemp", mWeatherConditions.getCurrentAppTemp());
        cv.put("c_windspeed", mWeatherConditions.getCurrentWindSpeed());
        cv.put("c_visibility", mWeatherConditions.getCurrentVisibility());
        cv.put("c_humidity", mWeatherConditions.getCurrentHumidity());
        cv.put("c_uv", mWeatherConditions.getCurrentUV());
        
        cv.put("c_date", mWeatherConditions.getCurrentDate());
        cv.put("c_week", mWeatherConditions.getCurrentWeek());
        cv.put("c_widgeturl", mWeatherConditions.getCurrentConditionUrl());
        cv.put("c_detailurl", mWeatherConditions.getCurrentDetailUrl());
        cv.put("f_url1", mWeatherConditions.getForecastDetail1Url());
        cv.put("f_url2", mWeatherConditions.getForecastDetail2Url());
        cv.put("f_url3", mWeatherConditions.getForecastDetail3Url());
        cv.put("f_url4", mWeatherConditions.getForecastDetail4Url());

        Uri uri = Uri.parse(uriPrex + uriId);
        ContentResolver cr = getContentResolver();
        // There is no selection, so the URI alone picks the row.
        cr.update(uri, cv, null, null);
    }

    private long getRefreshTime() {
        return System.currentTimeMillis();
    }
    
    /**
     * Used when a named city's fetch fails; it writes only the name and old id columns for the row
     * at uriPrex plus uriId.
     */
    private void saveOldCondition(WeatherInfo mWeatherConditions) {
        ContentValues cv = new ContentValues();
        cv.put("cityname", mWeatherConditions.getCityName());
        cv.put("cityid", oldId);

        Uri uri = Uri.parse(uriPrex + uriId);
        ContentResolver cr = getContentResolver();
        cr.update(uri, cv, null, null);
    }

    private void cancelRefreshAnimation() {
        Intent intent = new Intent();
        intent.setAction("cancel_refresh_animation");
        sendBroadcast(intent);
    }
    
    private void startRefreshAnimation() {
        Intent intent = new Intent();
        intent.setAction("start_refresh_animation");
        sendBroadcast(intent);
    }
    
    /**
     * Created when the service object is built, so it handles messages on the thread that built
     * the service and turns the codes into toasts: 291 for a failed search, 292 for a date
     * mismatch.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String toast = getString(R.string.typeb_weather_search_netfail);
            String dateIncorrectToast = getString(R.string.widget_set_date_message);
            
            switch (msg.what) {
            case 291:
                Toast.makeText(WeatherService.this, toast, Toast.LENGTH_SHORT).show();
                break;
            case 292:
                Toast.makeText(WeatherService.this, dateIncorrectToast, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
        
    };
    
    /**
     * Compares WeatherUtils.getStartTime for the current clock with getObservationTime of the
     * report's date. Any difference posts code 292, which shows the set-date toast.
     */
    private void checkSystemTime(WeatherInfo mWeatherConditions) {
        long time = WeatherUtils.getStartTime(System.currentTimeMillis());
        long observationTime = WeatherUtils.getObservationTime(mWeatherConditions.getCurrentDate());
        
        // warn when the system date differs from the observation date
        if (time != observationTime) {
            Message message = new Message();
            message.what = 292;
            mHandler.sendMessage(message);
        }
    }
}
