/*
 * Shows the saved weather cities and lets the user make one the default, replace one, delete one
 * or open the add screen. The list is built from three parallel semicolon-joined strings in the
 * "WeatherSetting" preferences (display names, locations and provider row ids). They are split
 * into three index-aligned lists, and the default position is read from the is_default column of
 * the weather content provider. An item click sets two flags that onCreateContextMenu reads to
 * pick menu entries, and the chosen entry is routed to setDefaultCity, replaceCity or deleteCity.
 * Deletion goes through one confirmation dialog built in init, which updates the lists, the
 * provider and the preferences together. Position 0 is handled as the auto-location entry.
 */
package com.talletia.appwidget.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CityManager extends Activity {
    /**
     * Provider URI prefix. A stored row id is appended to it to address one weather row, as in
     * setDefaultCity, deleteCityFromDB and updateDefaultCityFromDB.
     */
    public static String uriPrex = "content://com.android.ztewidget2d.weather/weather/";
    /**
     * cityList, cityLocation and cityUri are kept index-aligned: entry i of each describes the
     * same city, so every add or remove must touch all three at the same position.
     */
    private ArrayList<String> cityList;
    private ArrayList<String> cityLocation;
    private ArrayList<String> cityUri;
    /**
     * Menu info of the last context menu; its position field selects the row that a menu action
     * applies to.
     */
    private AdapterView.AdapterContextMenuInfo info;
    private SharedPreferences sharedPreference;
    private ListView cityListView;
    private TextView noCityView;
    private MyAdapter mCityAdapter;

    /**
     * Position awaiting delete confirmation. deleteCity sets it and the dialog's positive button
     * reads it later, so it must not change while the dialog is open.
     */
    private int delIndex = 0;
    private int renameIndex = 0;
    private Dialog dialog;
    /**
     * List position of the default city. It drives the home icon in the adapter and disables "set
     * default" for that row, and it is shifted when an earlier row is deleted.
     */
    private int homeCityIndex = 0;
    private String allCityNames;
    private String allCityLocations;
    private String allCityUris;
    private String autoLocationDescription;
    /**
     * Both flags are reset on every item click and only read by onCreateContextMenu;
     * replaceCityEnable also controls whether the delete item is shown.
     */
    private boolean defaultCityEnable = true;
    private boolean replaceCityEnable = true;

    /**
     * Null until onCreateOptionsMenu runs, which is why the delete handler checks it before
     * re-enabling the add button.
     */
    private MenuItem addCityMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_manager);
        // The same "WeatherSetting" file holds the city strings that init reads and that the
        // delete handler rewrites.
        sharedPreference = getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE);

        cityList = new ArrayList<String>();
        cityLocation = new ArrayList<String>();
        cityUri = new ArrayList<String>();

        noCityView = (TextView) findViewById(R.id.no_city);
        cityListView = (ListView) findViewById(R.id.typeb_accuweather_city_list);
        autoLocationDescription = getString(R.string.weather_default_location);

        getActionBar().setDisplayShowHomeEnabled(false);
        // Routes both long presses and the showContextMenu call from item clicks through
        // onCreateContextMenu.
        registerForContextMenu(cityListView);
        // Runs after the views are found because init uses noCityView and cityListView.
        init();
    }

    private void init() {
        // Read before the lists are built; the adapter compares each position against this index.
        homeCityIndex = queryDefaultIndex();
        allCityNames = sharedPreference.getString("AllCityName", null);
        allCityLocations = sharedPreference.getString("AllCityLocation", null);
        allCityUris = sharedPreference.getString("AllCityUri", null);
        // A null names key means no city is stored, so the empty text is shown and the lists stay
        // empty, although the adapter below is still attached.
        if (allCityNames == null) {
            noCityView.setVisibility(View.VISIBLE);
        } else {
            // Names and locations are paired by index, and the loop runs over the locations. For
            // example, names "A;B" with locations "l1;l2" give display entries for A and B, each
            // converted by WeatherUtils.UsualLocationToCityName from its location and stored name.
            String[] allCitys = allCityNames.split(";");
            String[] allLocations = allCityLocations.split(";");
            for (int i = 0; i < allLocations.length; i++) {
                cityList.add(WeatherUtils.UsualLocationToCityName(CityManager.this, allLocations[i], allCitys[i]));
                cityLocation.add(allLocations[i]);
            }
            // Uris are split on their own, and their order must match the locations so that index
            // i still refers to the same city.
            String[] allUris = allCityUris.split(";");
            for (int i = 0; i < allUris.length; i++) {
                cityUri.add(allUris[i]);
            }
            noCityView.setVisibility(View.INVISIBLE);
        }

            // The adapter keeps this same cityList object, so removals made by the delete dialog
            // appear after notifyDataSetChanged.
            mCityAdapter = new MyAdapter(CityManager.this, cityList);
            cityListView.setAdapter(mCityAdapter);

            cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                     // Both flags are reset first so that a previous click cannot leave a menu
                     // item hidden or disabled.
                     replaceCityEnable = true;
                     defaultCityEnable = true;

                      // Auto location city don't need 'replace city' menu item.
                     if (position == 0) {
                         replaceCityEnable = false;
                     }
                     if (position == homeCityIndex) {
                        defaultCityEnable = false;
                     }
                     view.showContextMenu();
                 }
             });

        // The dialog is created once and reused; it reads delIndex when the button is pressed, not
        // when the dialog is built.
        creatDialog();
    }

    /**
     * Find the default city index in the database.
     * @return position of the default city row, or 0 if none is found
     */
    private int queryDefaultIndex() {
           final String[] projection = {
                   "is_default" };
           ContentResolver resolver = getContentResolver();
           Cursor cursor = resolver.query(WeatherProvider.WeatherColumns.CONTENT_URI, projection, null, null, null );

           
           int index=0;
           try{
           // Cursor positions count from 0 in query order, so the returned index is a valid list
           // position only when provider rows come back in the same order as the stored city
           // strings. If no row is marked, or the scan throws first, 0 is returned.
           while (cursor.moveToNext()) {
                         int isDefault=cursor.getInt(cursor.getColumnIndex("is_default"));
                if(1==isDefault){
                                 
                                 index= cursor.getPosition();
                                 break;
                }
           }
           }catch(Exception e){
                   Log.i("CityManager","throw an exception when query the default city index");
           }finally{
                   // Closed in finally so the cursor is released on both the normal and the
                   // exception path.
                   cursor.close();
           }
           return index;
        
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        try {
            // If the cast fails, no menu items are added and the menu stays empty.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e("CityManager", "Bad menuInfo", e);
            return;
        }
        String headerTitle = cityListView.getItemAtPosition(info.position).toString();
        // A stored name of "auto location" in any letter case is replaced by the localized
        // description; the adapter applies the same rule to the row text.
        if (headerTitle.equalsIgnoreCase("auto location")) {
            headerTitle = autoLocationDescription;
        }
        menu.setHeaderTitle(headerTitle);
        menu.setHeaderIcon(R.drawable.ic_menu_more);
        // Item ids 1, 2 and 3 must match the cases in onContextItemSelected.
        menu.add(0, 1, 0, R.string.city_set_default);
        if (defaultCityEnable == false) {
            // This runs before items 2 and 3 are added, so only the set-default item is disabled.
            menu.setGroupEnabled(0, false);
        }

        // For position 0 both replace and delete are left out, so the auto-location entry can be
        // neither replaced nor deleted from this menu.
        if (replaceCityEnable) {
            menu.add(0, 2, 0, R.string.city_replace);
            menu.add(0, 3, 0, R.string.typeb_weather_delete_city);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // The position is read again from the selected item, not taken from the info stored
            // when the menu was built.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("CityManager", "Bad menuInfo", e);
        }
        switch (item.getItemId()) {
            case 1:
                setDefaultCity(info.position);
                break;
            case 2:
                replaceCity(info.position);
                break;
            case 3:
                deleteCity(info.position);
                break;
            default:
                break;
        }
        // Returns true for every id, so the selection is always consumed here.
        return true;
    }

    private void setDefaultCity(int pos) {
        // Choosing the current default changes nothing.
        if (homeCityIndex != pos) {
            // The ids are read again from the committed preferences; their positions match the
            // list positions used for pos and homeCityIndex.
            allCityUris = sharedPreference.getString("AllCityUri", null);
            String[] allUris = allCityUris.split(";");
            Uri oldHomeCityUri = Uri.parse(uriPrex + allUris[homeCityIndex]);
            Uri newHomeCityUri = Uri.parse(uriPrex + allUris[pos]);

            ContentResolver cr = this.getContentResolver();
            ContentValues cv = new ContentValues();

            // The same ContentValues is reused, and the second put overwrites is_default. For
            // example, with default 0 and pos 2, row allUris[0] gets 0, row allUris[2] gets 1 and
            // homeCityIndex becomes 2.
            cv.put("is_default", 0);
            cr.update(oldHomeCityUri, cv, null, null);

            cv.put("is_default", 1);
            cr.update(newHomeCityUri, cv, null, null);

            homeCityIndex = pos;
            // Redraws the rows so the home icon moves to the new default.
            mCityAdapter.notifyDataSetChanged();
        }
    }

    private void replaceCity(int pos) {

        Intent intent = new Intent();
        intent.setClass(this, CityAdd.class);
        // addOrReplace false selects replace mode, and replaceCity carries the position to
        // overwrite.
        intent.putExtra("addOrReplace", false);
        intent.putExtra("replaceCity",pos);
        startActivity(intent);
        // Closes this screen; opening it again runs init, which rebuilds the lists from the
        // preferences.
        finish();
    }

    private void deleteCity(int pos) {
        delIndex = pos;
        dialog.show();
    }

    private void creatDialog() {
        dialog = new AlertDialog.Builder(this).setTitle(R.string.typeb_weather_delete_city)
                .setMessage(R.string.typeb_weather_delete_city_des)
                .setPositiveButton(R.string.typeb_weather_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Name and location are removed first, but cityUri still holds the deleted
                        // city's id at delIndex here, so deleteCityFromDB must run before
                        // cityUri.remove further down.
                        cityList.remove(delIndex);
                        cityLocation.remove(delIndex);
                        deleteCityFromDB(cityUri.get(delIndex));
                        // When the last city is gone, a placeholder default row is inserted so the
                        // provider is not left without a default.
                        if (cityList.size() == 0) {
                            insertDefaultCityToDB();
                        } else if (cityList.size() < 5 && addCityMenuItem != null) {
                            addCityMenuItem.setEnabled(true);
                            addCityMenuItem.setIcon(R.drawable.add_btn_normal);
                            
                            addCityMenuItem.getActionView().setEnabled(true);
                            ((TextView)addCityMenuItem.getActionView()).
                              setCompoundDrawablesWithIntrinsicBounds(null,
                                      CityManager.this.getResources().getDrawable(R.drawable.add_btn_normal), 
                                      null, 
                                      null);
                        }

                        cityUri.remove(delIndex);
                        SharedPreferences settingsPreferences = getSharedPreferences("WeatherSetting",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor settingPrefEditor = settingsPreferences.edit();
                        /* If don't delete the last city. */
                        if (!cityList.isEmpty()) {
                            /* Rebuild the city names string. */
                            StringBuffer newCitysNames = new StringBuffer();

                            for (int i = 0; i < cityList.size(); i++) {
                                if (i == 0)
                                    newCitysNames.append(cityList.get(i));
                                else
                                    newCitysNames.append(";").append(cityList.get(i));
                            }
                            /* Rebuild the city locations string. */
                            StringBuffer newCitysLocation = new StringBuffer();

                            for (int i = 0; i < cityLocation.size(); i++) {
                                if (i == 0)
                                    newCitysLocation.append(cityLocation.get(i));
                                else
                                    newCitysLocation.append(";").append(cityLocation.get(i));
                            }

                            /* Rebuild the city uris string. */
                            StringBuffer newCitysUri = new StringBuffer();

                            for (int i = 0; i < cityUri.size(); i++) {
                                if (i == 0)
                                    newCitysUri.append(cityUri.get(i));
                                else
                                    newCitysUri.append(";").append(cityUri.get(i));
                            }

                            settingPrefEditor.putString("AllCityName", newCitysNames.toString());
                            settingPrefEditor.putString("AllCityLocation", newCitysLocation.toString());
                            settingPrefEditor.putString("AllCityUri", newCitysUri.toString());
                            settingPrefEditor.commit();
                            // Must run after the commit above, because updateDefaultCityFromDB
                            // reads the ids from the preferences. Deleting a row before the
                            // default shifts the default down; for example, default 3 with delete
                            // 1 becomes 2.
                            if (homeCityIndex == delIndex)
                                updateDefaultCityFromDB();
                            else if (homeCityIndex > delIndex)
                                homeCityIndex--;
                        } else {
                            // Null values make init show the empty text the next time the screen
                            // opens.
                            settingPrefEditor.putString("AllCityName", null);
                            settingPrefEditor.putString("AllCityLocation", null);
                            settingPrefEditor.putString("AllCityUri", null);
                            settingPrefEditor.commit();
                        }

                        dialog.dismiss();
                        // Refreshes the list, which shares cityList with the adapter.
                        mCityAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.typeb_weather_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }
    
    private void deleteCityFromDB(String uriId){
           // 从数据库中删除city
               Uri uri = Uri.parse(uriPrex + uriId);
           ContentResolver cr = getContentResolver();
           cr.delete(uri, null, null);
    }
    
    private void updateDefaultCityFromDB(){
        // 将第一条数据刷新为默认城市 
        allCityUris = sharedPreference.getString("AllCityUri", null);
        // Takes the first id from the just-committed string, so the deleted city's id is no longer
        // in it.
        String[] allUris = allCityUris.split(";");
        Uri uri =Uri.parse(uriPrex + allUris[0]);
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("is_default", 1);
        cr.update(uri,cv,null,null);
        homeCityIndex = 0;
    }
    private void insertDefaultCityToDB() {
        // 数据库刚刚被删除了最后一条有效数据，则需要重新insert一条有限数据
        ContentResolver cr = this.getContentResolver();
        ContentValues cv = new ContentValues();
        // Every column gets an empty or zero value and is_default is 1, so this placeholder row
        // becomes the default.
        cv.put("cityname", "Unknown");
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
        cv.put("is_default", 1);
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
     * Inner, not static, because getView reads homeCityIndex and autoLocationDescription from the
     * activity. It wraps the same list object that the activity changes.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<String> citys;

        public MyAdapter(Context context, ArrayList<String> cityNames) {
            mInflater = LayoutInflater.from(context);
            citys = cityNames;
        }

        public int getCount() {
            return citys.size();
        }

        public String getItem(int position) {
            return citys.get(position);
        }

        /**
         * The position doubles as the id because entries have no other key.
         */
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            TextView cityName;
            ImageView homeIcon;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A layout is inflated only when no recycled view is given; otherwise the cached
            // holder from the view's tag is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference_icon, null);
                holder = new ViewHolder();
                holder.homeIcon = (ImageView) convertView.findViewById(R.id.homeIcon);
                holder.cityName = (TextView) convertView.findViewById(android.R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String mCityName = citys.get(position);
            
            if (mCityName.equalsIgnoreCase("auto location")) {
                mCityName = autoLocationDescription;
            }

            holder.cityName.setText(mCityName);
            // There are four icon choices: default or not, crossed with position 0 (location
            // entry) or any other row.
            if (homeCityIndex == position) {
                if (position == 0) {
                    holder.homeIcon.setImageResource(R.drawable.ic_default_location_city_addcity);
                } else {
                    holder.homeIcon.setImageResource(R.drawable.ic_default_city_addcity);
                }
            } else {
                if (position == 0) {
                    holder.homeIcon.setImageResource(R.drawable.ic_location_city_addcity);
                } else {
                    holder.homeIcon.setImageResource(R.drawable.ic_city_addcity);
                }
            }
            return convertView;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.city_manager_title_bar, menu);
        // The first item of the inflated menu is the add button. Its custom action view takes the
        // clicks, so the listener is set on that view.
        addCityMenuItem = menu.getItem(0);
        addCityMenuItem.setActionView(R.layout.citymanage_addbtn);
        addCityMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CityManager.this, CityAdd.class);
                // addOrReplace true selects add mode, and this screen finishes so it is rebuilt
                // from the preferences when it reopens.
                intent.putExtra("addOrReplace", true);
                startActivity(intent);
                finish();
            }
        });
        
        // With five or more cities, the add view is disabled and shown with the disabled drawable;
        // the delete handler enables it again once the count drops below five.
        if (cityList.size() >= 5) {
            addCityMenuItem.getActionView().setEnabled(false);
            ((TextView)addCityMenuItem.getActionView()).
              setCompoundDrawablesWithIntrinsicBounds(null,
                      getResources().getDrawable(R.drawable.add_btn_disable), 
                      null, 
                      null);
        }
        
        return true;
    }
}
