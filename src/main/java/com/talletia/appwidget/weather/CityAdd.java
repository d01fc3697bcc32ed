/*
 * Lets the user pick a weather city in one of three ways: typing to filter built-in preset lists,
 * running a search through SearchCityLocationRequest, or tapping a popular-city grid. The picked
 * city is then either appended or substituted at a given index. Cities are kept in
 * "WeatherSetting" preferences as three parallel semicolon-joined strings: names, location ids and
 * uri numbers. An added city also gets a provider row. Each successful pick ends in refreshData,
 * which broadcasts a weather request to WeatherRequestReceiver and finishes the activity. Typing
 * drives loadCitys and showSearchCitys, while the search button runs the lookup on a worker thread
 * that hands off to mHandler on the main thread.
 */
package com.talletia.appwidget.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class CityAdd extends Activity {
    /**
     * Static, so the last picked name and location id are shared by every instance of this
     * activity within the process.
     */
    private static String cityName = "";
    private static String mcityLocation = "";
    /**
     * 城市信息
     */
    private ArrayList<String> matchCitys;
    /**
     * These three lists are parallel with matchCitys: entry i of each describes list row i, and
     * the list click handler reads them by the clicked position.
     */
    private ArrayList<String> matchLocations;
    private ArrayList<String> matchCitysSimpleNames;
    /**
     * 预设中国及国外数据
     */
    private String[] presetRussia;
    private String[] presetSZ;
    /**
     * Holds all preset display entries concatenated in the order Russia, S_Z, China, US.
     * presetTotalLocaiton uses the same order, so index i in both arrays refers to the same city.
     */
    private String[] presetTotal;
    private String[] presetRussiaLocaiton;
    private String[] presetSZLocaiton;
    private String[] presetTotalLocaiton;
    private String[] presetChina;
    private String[] presetChinaLocaiton;
    private String[] presetUS;
    private String[] presetUSLocaiton;
    /**
     * 全部数据长度
     */
    private int presetLength;
    private BaseAdapter mAdapter = null;
    private String toast;
    private String seachToast;
    private Dialog resultDialog;
    /**
     * True means append the picked city; false means overwrite the stored city at
     * replaceCityIndex.
     */
    private boolean updateFlag;
    private int replaceCityIndex;
    protected TextView mTextviewHint;
    protected ListView mHistoryListView;

    /**
     * Static buffers seeded from preferences in onCreate. updatesharedPreferenceByAdd appends to
     * them, so they must mirror the stored strings when it runs.
     */
    private static StringBuffer citysNames;
    private static StringBuffer citysLocations;
    private static StringBuffer citysUri;
    private SharedPreferences sharedPreference;
    private String allCitys;
    private String allCityLocations;
    private String allCityUris;

    private SearchCityLocationRequest sLocationReqs;
    private ProgressDialog pDialog;
    protected ImageView mImageButton;
    protected GridView mCityGridView;
    private String[] mUsualCitys;
    private String[] mUsualCityIds;

    private AutoCompleteTextView mAutoCompleteTextview;
    /**
     * Set when the added city is the first one stored, so its provider row gets marked as default.
     */
    private boolean isFirstCity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_add);
        getActionBar().setDisplayShowHomeEnabled(false);
        // With no extras, the screen defaults to add mode and replace index 0.
        updateFlag = getIntent().getBooleanExtra("addOrReplace", true);
        replaceCityIndex = getIntent().getIntExtra("replaceCity", 0);
        // 常用城市及常用城市id
        mUsualCitys = getResources().getStringArray(R.array.usual_citys);
        mUsualCityIds = getResources().getStringArray(R.array.usual_citys_id);
        //载入要加载的预设城市信息
        presetRussia = getResources().getStringArray(R.array.preset_city_info_Russia);
        presetSZ = getResources().getStringArray(R.array.preset_city_info_S_Z);
        presetRussiaLocaiton = getResources().getStringArray(R.array.preset_city_info_Russia_id);
        presetSZLocaiton = getResources().getStringArray(R.array.preset_city_info_S_Z_id);
        presetChina = getResources().getStringArray(R.array.preset_city_info_China);
        presetChinaLocaiton = getResources().getStringArray(R.array.preset_city_info_China_id);
        presetUS = getResources().getStringArray(R.array.preset_city_info_UnitedStates);
        presetUSLocaiton = getResources().getStringArray(R.array.preset_city_info_UnitedStates_id);
        // 进行加载数据
        presetLength = this.presetRussia.length + this.presetSZ.length + this.presetChina.length
                + this.presetUS.length;
        this.presetTotal = new String[presetLength];
        System.arraycopy(this.presetRussia, 0, this.presetTotal, 0, this.presetRussia.length);
        System.arraycopy(this.presetSZ, 0, this.presetTotal, this.presetRussia.length,
                this.presetSZ.length);
        int mMidLength = this.presetRussia.length + this.presetSZ.length;
        System.arraycopy(this.presetChina, 0, this.presetTotal, mMidLength, this.presetChina.length);
        int mMidLength2 = mMidLength + this.presetChina.length;
        System.arraycopy(this.presetUS, 0, this.presetTotal, mMidLength2, this.presetUS.length);
        this.presetTotalLocaiton = new String[presetLength];
        System.arraycopy(this.presetRussiaLocaiton, 0, this.presetTotalLocaiton, 0,
                this.presetRussiaLocaiton.length);
        System.arraycopy(this.presetSZLocaiton, 0, this.presetTotalLocaiton,
                this.presetRussiaLocaiton.length, this.presetSZLocaiton.length);
        System.arraycopy(this.presetChinaLocaiton, 0, this.presetTotalLocaiton, mMidLength,
                this.presetChinaLocaiton.length);
        System.arraycopy(this.presetUSLocaiton, 0, this.presetTotalLocaiton, mMidLength2,
                this.presetUSLocaiton.length);
        // Toast
        toast = getString(R.string.city_already_exist);
        seachToast = getString(R.string.typeb_weather_search_notfound);

        // 查询城市信息
        sLocationReqs = new SearchCityLocationRequest();
        // 获取存储城市信息
        sharedPreference = getSharedPreferences("WeatherSetting",
                Context.MODE_PRIVATE);
        // A null name string is read as "no city stored yet". The three keys are always written
        // together, so the other two are assumed present whenever names are.
        allCitys = sharedPreference.getString("AllCityName", null);
        allCityLocations = sharedPreference.getString("AllCityLocation", null);
        allCityUris = sharedPreference.getString("AllCityUri", null);
        // Seeding the buffers from the stored strings lets a later append extend the existing list
        // instead of replacing it.
        if (allCitys == null) {
            citysNames = new StringBuffer();
            citysLocations = new StringBuffer();
            citysUri = new StringBuffer();
        } else {
            citysNames = new StringBuffer(allCitys);
            citysLocations = new StringBuffer(allCityLocations);
            citysUri = new StringBuffer(allCityUris);
        }
        // 载入资源
        mAutoCompleteTextview = (AutoCompleteTextView) findViewById(R.id.auto_complete_textview);
        mImageButton = (ImageView) findViewById(R.id.accucity_search);
        mHistoryListView = (ListView) findViewById(R.id.city_history_list);
        mTextviewHint = (TextView) findViewById(R.id.textview_hint);
        mCityGridView = (GridView) findViewById(R.id.city_usual_list);
        mTextviewHint.setText(R.string.hot_city);
        // The window is not attached yet, so the soft input mode keeps the keyboard closed on
        // entry and the hot-city grid in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager immNumber = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        immNumber.hideSoftInputFromWindow(mAutoCompleteTextview.getWindowToken(), 0);
        mAutoCompleteTextview.addTextChangedListener(mTextWatcher);
        mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stored name is the short form (text before " ,") rather than the full
                // display entry shown in the row.
                cityName = matchCitysSimpleNames.get(position);
                mcityLocation = matchLocations.get(position);
                // Re-reads preferences instead of using the value cached in onCreate, so the
                // duplicate check sees the latest stored ids.
                allCityLocations = sharedPreference.getString("AllCityLocation", null);

                // Both sides are wrapped in ';' so that only whole ids match. For example, stored
                // "101;112" becomes ";101;112;", which does not contain ";12;", so picking id 12
                // is not treated as a duplicate.
                if (allCityLocations != null
                        && (";" + allCityLocations + ";").indexOf(";" + mcityLocation + ";") != -1) {
                    Toast.makeText(CityAdd.this, toast, Toast.LENGTH_SHORT)
                            .show();
                    finish();
                } else if (updateFlag) {
                    // Passes the allCitys value read in onCreate; null there means this becomes
                    // the first stored city.
                    updatesharedPreferenceByAdd(cityName, mcityLocation,
                            allCitys);
                } else {
                    updatesharedPreferenceByReplace(cityName, mcityLocation,
                            allCitys);
                }
            }
        });
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager immNumber = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                immNumber.hideSoftInputFromWindow(mAutoCompleteTextview.getWindowToken(), 0);
                // An empty field only shows the not-found toast. Any other text starts a search
                // under an indeterminate progress dialog.
                cityName = mAutoCompleteTextview.getText().toString();
                if (cityName.length() == 0) {
                    Toast.makeText(CityAdd.this, seachToast, Toast.LENGTH_SHORT).show();
                } else {
                    String searchWait = getString(R.string.city_search_wait);
                    String searchdesc = getString(R.string.city_search_des);
                    pDialog = ProgressDialog.show(CityAdd.this, searchWait, searchdesc, true);
                    // The lookup runs off the main thread. An empty Message is then posted so that
                    // mHandler reads the results on the main thread.
                    new Thread() {
                        public void run() {
                            try {
                                sLocationReqs.setReqCity(cityName);
                                sLocationReqs.startParseXml();
                                Message message = new Message();
                                mHandler.sendMessage(message);
                            } catch (Exception e) {
                                pDialog.dismiss();
                            } finally {
                                pDialog.dismiss();
                            }
                        }
                    }.start();
                }
            }
        });
        init();
    }

    /**
     * Fills the popular-city grid and handles taps on it with the same duplicate, add and replace
     * logic as the search list.
     */
    private void init() {
        // 设置热门城市
        mAdapter = new TextAdapter(this);
        mCityGridView.setAdapter(mAdapter);
        mCityGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The grid position indexes both usual_citys and usual_citys_id, so those two
                // resource arrays must be aligned and the same length.
                String name = mUsualCitys[position];
                String id = mUsualCityIds[position];
                allCityLocations = sharedPreference.getString("AllCityLocation", null);
                // Whole-id match with ';' padding, as in the list handler.
                if (allCityLocations != null && (";" + allCityLocations + ";").indexOf(";" + id + ";") != -1) {
                    Toast.makeText(CityAdd.this, toast, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (updateFlag) {
                    updatesharedPreferenceByAdd(name, id, allCitys);
                } else {
                    updatesharedPreferenceByReplace(name, id, allCitys);
                }
            }
        });
    }

    /**
     * Grid adapter over mUsualCitys. Each cell is a hot_city_item layout showing one name.
     */
    public class TextAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public TextAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        public int getCount() {
            return mUsualCitys.length;
        }

        public String getItem(int position) {
            return mUsualCitys[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep a ViewHolder in their tag, so findViewById runs only when a cell
            // is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.hot_city_item, null);
                holder = new ViewHolder();
                holder.hotCityName = (TextView) convertView.findViewById(R.id.hot_city_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.hotCityName.setText(mUsualCitys[position]);
            return convertView;
        }

        private class ViewHolder {
            TextView hotCityName;
        }
    }

    /**
     * Appends a city and gives it a uri number. The first city gets "1". Later cities get the last
     * stored uri plus one, so a stored "1;2;5" produces 6. This uses the final entry, not the
     * largest.
     */
    private void updatesharedPreferenceByAdd(String name, String id, String allCitys) {
        allCityUris = sharedPreference.getString("AllCityUri", null);
        String uriId = "1";
        if (allCitys == null) {
            citysNames.append(name);
            citysLocations.append(id);
            citysUri.append("1");
            // Before the first city is stored, rows at CONTENT_URI_1 are removed. This happens
            // ahead of the insert below, so the new row is not removed.
            deleteCityFromDB();
            isFirstCity = true;
        } else {
            citysNames.append(";").append(name);
            citysLocations.append(";").append(id);
            String[] uriArray = allCityUris.split(";");
            int uri = Integer.parseInt(uriArray[uriArray.length - 1]) + 1;
            uriId = String.valueOf(uri);
            citysUri.append(";").append(uriId);
            isFirstCity = false;
        }
        // commit writes synchronously, so the preferences are updated before the provider insert
        // and the broadcast.
        SharedPreferences.Editor weatherPrefEditor = getSharedPreferences("WeatherSetting",
                Context.MODE_PRIVATE).edit();
        weatherPrefEditor.putString("AllCityName", citysNames.toString());
        weatherPrefEditor.putString("AllCityLocation", citysLocations.toString());
        weatherPrefEditor.putString("AllCityUri", citysUri.toString());
        weatherPrefEditor.commit();

        insertCityToDB(name);
        // Only the first city's row is marked default. This runs after insertCityToDB so that the
        // update can reach the new row.
        if (isFirstCity) {
            updateDefaultCityFromDB();
        }

        refreshData(name, id, uriId);
    }

    /**
     * Swaps the name and location id at replaceCityIndex and rewrites those two keys. The uri list
     * is left as is, so the replacement keeps the old city's uri number. Nothing happens when no
     * city is stored. replaceCityIndex must be within the stored lists.
     */
    private void updatesharedPreferenceByReplace(String name, String id, String allCitys) {
        allCityLocations = sharedPreference.getString("AllCityLocation", null);
        allCityUris = sharedPreference.getString("AllCityUri", null);
        ArrayList<String> cityList = new ArrayList<String>();
        ArrayList<String> cityLocation = new ArrayList<String>();
        ArrayList<String> cityUri = new ArrayList<String>();
        if (allCitys != null) {
            String[] citys = allCitys.split(";");
            for (int i = 0; i < citys.length; i++) {
                cityList.add(citys[i]);
            }
            String[] allLocations = allCityLocations.split(";");
            for (int i = 0; i < allLocations.length; i++) {
                cityLocation.add(allLocations[i]);
            }
            String[] allUris = allCityUris.split(";");
            for (int i = 0; i < allUris.length; i++) {
                cityUri.add(allUris[i]);
            }
            // 替换指定位置的城市名称和城市ID
            cityList.remove(replaceCityIndex);
            cityList.add(replaceCityIndex, name);
            cityLocation.remove(replaceCityIndex);
            cityLocation.add(replaceCityIndex, id);
            if (!cityList.isEmpty()) {
                StringBuffer newCitysNames = new StringBuffer();
                for (int i = 0; i < cityList.size(); i++) {
                    if (i == 0) {
                        newCitysNames.append(cityList.get(i));
                    } else {
                        newCitysNames.append(";").append(cityList.get(i));
                    }
                }
                StringBuffer newCitysLocation = new StringBuffer();
                for (int i = 0; i < cityLocation.size(); i++) {
                    if (i == 0) {
                        newCitysLocation.append(cityLocation.get(i));
                    } else {
                        newCitysLocation.append(";").append(cityLocation.get(i));
                    }
                }
                // Only the name and location keys are rewritten. AllCityUri keeps its value
                // because the uri at this index is reused.
                SharedPreferences.Editor settingPrefEditor = getSharedPreferences("WeatherSetting",
                        Context.MODE_PRIVATE).edit();
                settingPrefEditor.putString("AllCityName", newCitysNames.toString());
                settingPrefEditor.putString("AllCityLocation", newCitysLocation.toString());
                settingPrefEditor.commit();
                String uriId = cityUri.get(replaceCityIndex);
                refreshData(name, id, uriId);
            }
        }
    }

    /**
     * Sends an explicit broadcast to WeatherRequestReceiver in this package, carrying the city id,
     * name and uri number. It then finishes, so every completed pick closes the screen.
     */
    private void refreshData(String cityName, String cityId, String uriId) {
        Intent intent = new Intent();
        intent.setAction("zte_weather_get_weather_data");
        intent.putExtra("requestDataCity", cityId);
        intent.putExtra("requestDataCityName", cityName);
        intent.putExtra("requestUri", uriId);
        ComponentName comp = new ComponentName(getPackageName(),
                "com.talletia.appwidget.weather.WeatherRequestReceiver");
        intent.setComponent(comp);
        sendBroadcast(intent);
        finish();
    }

    /**
     * 输入匹配
     */
    public void loadCitys(CharSequence inputtext) {
        if (inputtext != null && inputtext.length() > 0) {
            // Lists are reused once created, so the adapter built by showSearchCitys keeps
            // pointing at the same objects.
            if (matchCitys != null) {
                matchCitys.clear();
                matchLocations.clear();
                matchCitysSimpleNames.clear();
            } else {
                matchCitys = new ArrayList<String>();
                matchLocations = new ArrayList<String>();
                matchCitysSimpleNames = new ArrayList<String>();
            }
            String strtext = inputtext.toString().toLowerCase();
            for (int i = 0; i < presetTotal.length; i++) {
                if (presetTotal[i].toLowerCase().contains(strtext)) {
                    String s;
                    int index = presetTotal[i].indexOf("||");
                    int simpleNameIndex = presetTotal[i].indexOf(" ,");
                    if (index == -1) {
                        matchCitys.add(presetTotal[i]);
                        if (simpleNameIndex == -1) {
                            matchCitysSimpleNames.add(presetTotal[i]);
                        } else {
                            matchCitysSimpleNames.add(presetTotal[i].substring(0, simpleNameIndex));
                        }
                    } else {
                        s = presetTotal[i].substring(0, index);
                        matchCitys.add(s);
                        if (simpleNameIndex == -1) {
                            matchCitysSimpleNames.add(s);
                        } else {
                            matchCitysSimpleNames.add(presetTotal[i].substring(0, simpleNameIndex));
                        }
                    }
                    // Appended once per match at the same point as the name, which keeps it
                    // aligned with matchCitys.
                    matchLocations.add(presetTotalLocaiton[i]);
                }
            }
            // With text present, the match list replaces the grid and the hot-city hint is
            // cleared.
            mHistoryListView.setVisibility(View.VISIBLE);
            mCityGridView.setVisibility(View.INVISIBLE);
            mTextviewHint.setText("");
        } else {
            if (matchCitys != null) {
                matchCitys.clear();
                matchLocations.clear();
                matchCitysSimpleNames.clear();
            }
            mHistoryListView.setVisibility(View.INVISIBLE);
            mCityGridView.setVisibility(View.VISIBLE);
            mTextviewHint.setText(R.string.hot_city);
        }
    }

    /**
     * 输入框变化事件监听
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each text change rebuilds the matches and installs a new adapter over them.
            loadCitys(s);
            showSearchCitys();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Builds a fresh adapter over matchCitys each call. It does nothing until loadCitys has
     * created the list.
     */
    public void showSearchCitys() {
        if (matchCitys != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, matchCitys);
            mHistoryListView.setAdapter(adapter);
            adapter.setNotifyOnChange(true);
        }
    }

    private boolean firstStart = true;
    /**
     * Runs after a search completes. It takes the request's result lists and derives short names
     * by cutting each result at its first ','. It shows the results, or a not-found dialog when no
     * locations came back.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (matchCitys != null) {
                matchCitys.clear();
                matchLocations.clear();
                matchCitysSimpleNames.clear();
            } else {
                matchCitys = new ArrayList<String>();
                matchLocations = new ArrayList<String>();
                matchCitysSimpleNames = new ArrayList<String>();
            }
            // 查询到的城市信息
            matchCitys = sLocationReqs.getCurrentCityState();
            matchLocations = sLocationReqs.getCurrentCityLocation();

            // 添加ＳｉｍｐｌｅＣｉｔｙＮａｍｅ
            if (matchCitys != null) {
                for (int i = 0; i < matchCitys.size(); i++) {
                    String s = matchCitys.get(i);
                    int index = s.indexOf(",");
                    if (index == -1) {
                        matchCitysSimpleNames.add(s);
                    } else {
                        matchCitysSimpleNames.add(s.substring(0, index));
                    }
                }
            }
            // getCurrentCityLocation must return a non-null list here, since isEmpty is called on
            // it directly.
            if (matchLocations.isEmpty()) {
                resultDialog = new AlertDialog.Builder(CityAdd.this)
                        .setTitle(R.string.typeb_weather_search_failtitle)
                        .setMessage(R.string.typeb_weather_search_notfound).create();
                resultDialog.show();
                // The not-found dialog is dismissed after a 2-second sleep on a separate thread.
                new Thread() {
                    public void run() {
                        try {
                            sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            resultDialog.dismiss();
                        }
                    }
                }.start();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(CityAdd.this,
                    android.R.layout.simple_list_item_1, matchCitys);
            mHistoryListView.setAdapter(adapter);
            adapter.setNotifyOnChange(true);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Delete WeatherProvider.WeatherColumns.CONTENT_URI_1 content
     */
    private void deleteCityFromDB() {
        // A null selection applies the delete to every row the provider returns for CONTENT_URI_1.
        ContentResolver cr = getContentResolver();
        cr.delete(WeatherProvider.WeatherColumns.CONTENT_URI_1, null, null);
    }

    /**
     * Insert ContentProvider provider's datas.
     */
    private void insertCityToDB(String name) {
        // Inserts a new row at CONTENT_URI holding only the city name. Text columns are empty
        // strings, numeric columns are 0, and is_default is 0 until updateDefaultCityFromDB
        // changes it.
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("cityname", name);
        cv.put("cityid", "");
        cv.put("c_reporttime", 0);
        cv.put("c_temp", "");
        cv.put("c_condition", 0);
        cv.put("f_maxtemp", "");
        cv.put("f_mintemp", "");
        cv.put("c_text", "");
        cv.put("f_condition1", 0);
        cv.put("f_condition2", 0);
        cv.put("f_maxtemp1", "");
        cv.put("f_maxtemp2", "");
        cv.put("f_mintemp1", "");
        cv.put("f_mintemp2", "");
        cv.put("f_reporttime", 0);
        cv.put("f_week1", "");
        cv.put("f_week2", "");
        cv.put("f_condition3", 0);
        cv.put("f_week3", "");
        cv.put("f_maxtemp3", "");
        cv.put("f_mintemp3", "");
        cv.put("f_condition4", 0);
        cv.put("f_week4", "");
        cv.put("f_maxtemp4", "");
        cv.put("f_mintemp4", "");
        cv.put("c_apptemp", "");
        cv.put("c_windspeed", "");
        cv.put("c_visibility", "");
        cv.put("c_humidity", "");
        cv.put("c_uv", "");
        cv.put("is_default", 0);
        cv.put("c_date", "");
        cv.put("c_week", "");
        cv.put("c_widgeturl", "");
        cv.put("c_detailurl", "");
        cv.put("f_url1", "");
        cv.put("f_url2", "");
        cv.put("f_url3", "");
        cv.put("f_url4", "");
        cr.insert(WeatherProvider.WeatherColumns.CONTENT_URI, cv);
    }

    /**
     * update ContentProvider provider's datas.
     */
    private void updateDefaultCityFromDB() {
        // Sets is_default to 1 with a null selection, which applies to every row the provider
        // returns for CONTENT_URI_1.
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("is_default", 1);
        cr.update(WeatherProvider.WeatherColumns.CONTENT_URI_1, cv, null, null);
    }

    /**
     * Back, once a search dialog has been created, dismisses it, clears mHandler and finishes. No
     * break follows, so control reaches default and then the superclass handling, as it does for
     * every other key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (pDialog != null) {
                pDialog.dismiss();
                mHandler = null;
                finish();
            }
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
