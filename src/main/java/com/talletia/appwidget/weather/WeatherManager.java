/*
 * Builds one scrolling page per adapter item, one per city, and wires each page's buttons to
 * activities, broadcasts or browser links. setIndicator must be called before the first
 * setAdapter, because updateView drives the page indicator, and the adapter's observer reruns
 * updateView on each change. Refreshing screen 0 sends the "weather_city_location" broadcast;
 * refreshing any other screen sends a data request built from the city lists in the WeatherSetting
 * preferences. Share texts and link lists set from outside are indexed by screen, with five link
 * entries per screen.
 */
package com.talletia.appwidget.weather;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class WeatherManager extends ZTEScroller {

	private WeatherAdapter mAdapter;
	private AdapterDataSetObserver mDataSetObserver;
	private SharedPreferences sharedPreference;
	private int mPhoneWidth = 480;
	/**
	 * Page count after the last updateView; a rebuild with more pages moves to the last page.
	 */
	private int oldScreenCount = 0;
	private ArrayList<String> weatherShareArray;
	private ArrayList<String> weatherUriArray;
	/**
	 * True until the first updateView finishes, and defaultCityScreen is applied only during that
	 * first pass.
	 */
	private boolean firstStart = true;
	private int defaultCityScreen = 0;

	protected Context mContext;

	private TextView mWeatherShare;
	
	private LinearLayout Day1WeatherBtn;
	private LinearLayout Day2WeatherBtn;
	private LinearLayout Day3WeatherBtn;
	private LinearLayout Day4WeatherBtn;

    private int mScrollIndicatorPaddingLeft;
    private int mScrollIndicatorPaddingRight;
    private int mScrollIndicatorPaddingTop;
    private int mScrollIndicatorHeight;

	private PageIndicator mweatherIndicator;


	/**
	 * Every page's day buttons share this listener, so the button is told by its id. Any view that
	 * is not one of the first three opens index 4.
	 */
	private OnClickListener mFutureDayBtnListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.Day1Weather)
			{
				linkUri(1);
			}else if(v.getId() == R.id.Day2Weather)
			{
				linkUri(2);
			}else if(v.getId() == R.id.Day3Weather)
			{
				linkUri(3);
			}else
			{
				linkUri(4);
			}
		}
	};

	public WeatherManager(Context context) {
		this(context, null);
	}

	public WeatherManager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeatherManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
        mScrollIndicatorPaddingLeft = 20;
        mScrollIndicatorPaddingRight = 20;
        mScrollIndicatorPaddingTop = 15;
        mScrollIndicatorHeight = 3;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Detaches the observer from the previous adapter so it stops triggering rebuilds; passing
	 * null leaves the current pages in place.
	 */
	public void setAdapter(WeatherAdapter adapter) {
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
			updateView();
		}
	}

	public void setPhoneWidth(int phoneWidth) {
		mPhoneWidth = phoneWidth;
	}

	/**
	 * After the scroll starts, moves the indicator and enables sharing only when the target screen
	 * has non-empty share text; a missing or short list counts as empty.
	 */
	@Override
	public void snapToScreen(int whichScreen) {
		super.snapToScreen(whichScreen);

		mweatherIndicator.setCurrentPage(getNextScreen());
		int screen = getNextScreen();
		if (mWeatherShare != null) {
			String weatherInfoSMS = "";
			if (weatherShareArray != null && weatherShareArray.size() > screen) {
				weatherInfoSMS = weatherShareArray.get(screen);

			}
			if ("".equals(weatherInfoSMS)) {
				mWeatherShare.setEnabled(false);
				mWeatherShare
						.setCompoundDrawablesWithIntrinsicBounds(null,
								mContext.getResources().getDrawable(
										R.drawable.ic_menu_share_disable),
								null, null);
			} else {
				mWeatherShare.setEnabled(true);
				mWeatherShare
						.setCompoundDrawablesWithIntrinsicBounds(null,
								mContext.getResources().getDrawable(
										R.drawable.ic_menu_share_normal),
								null, null);
			}
		}
	}

	/**
	 * Rebuilds every page from scratch. The add button works only while there are fewer than 5
	 * pages, so reaching five disables it on every page. The city name on screen 0 cannot be
	 * tapped; on other screens it opens the replace screen.
	 */
	private void updateView() {
		if (mAdapter != null) {
			final int appCount = mAdapter.getCount();
			removeAllViews();
			sharedPreference = mContext.getSharedPreferences("WeatherSetting",
					Context.MODE_PRIVATE);
			for (int i = 0; i < appCount; i++) {
				LinearLayout child = (LinearLayout) mAdapter.getView(i, null,
						this);
				TextView addCityBtn = (TextView) child.findViewById(R.id.addBtn);
				if (appCount < 5) {
					addCityBtn.setCompoundDrawablesWithIntrinsicBounds(
							null,
							mContext.getResources().getDrawable(
									R.drawable.add_btn_normal),
							null,
							null);
					addCityBtn.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							addCity();
						}
					});
				} else {
					addCityBtn.setEnabled(false);
					addCityBtn.setCompoundDrawablesWithIntrinsicBounds(
							null,
							mContext.getResources().getDrawable(
									R.drawable.add_btn_disable),
							null,
							null);
				}

				TextView refreshBtn = (TextView) child.findViewById(R.id.updateBtn);
				refreshBtn.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						refresh();
					}
				});

				ImageView accWeatherUri = (ImageView) child
						.findViewById(R.id.weather_accuweather_uri);

				accWeatherUri
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								linkUri(0);
							}
						});

				TextView cityNameBtn = (TextView) child.findViewById(R.id.CityName);
				// Matches refresh, where screen 0 is refreshed by location rather than from a
				// stored city.
				if (i == 0) {
					cityNameBtn.setEnabled(false);
				} else {
					cityNameBtn.setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							replaceCity();
						}
					});
				}
				
                // These fields end up holding the last page's buttons; the shared listener tells
                // buttons apart by id, not by these fields.
                Day1WeatherBtn = (LinearLayout) child.findViewById(R.id.Day1Weather);
                Day1WeatherBtn.setOnClickListener(mFutureDayBtnListener);
                Day2WeatherBtn = (LinearLayout) child.findViewById(R.id.Day2Weather);
                Day2WeatherBtn.setOnClickListener(mFutureDayBtnListener);
                Day3WeatherBtn = (LinearLayout) child.findViewById(R.id.Day3Weather);
                Day3WeatherBtn.setOnClickListener(mFutureDayBtnListener);
                Day4WeatherBtn = (LinearLayout) child.findViewById(R.id.Day4Weather);
                Day4WeatherBtn.setOnClickListener(mFutureDayBtnListener);

				addView(child);
			}
			int childCount = getChildCount();
			mweatherIndicator.addPage();
			mweatherIndicator.setPageCount(childCount);

			// On the first run defaultCityScreen is used if it is in range. A screen out of range,
			// or a rebuild that added pages, jumps to the last page; for example, going from 2 to
			// 3 pages lands on screen 2.
			if (childCount > 0) {
				if (firstStart && defaultCityScreen < childCount) {
					setCurrentScreen(defaultCityScreen);
				}
				if(getCurrentScreen() >= childCount ||( !firstStart && (childCount > oldScreenCount))) {
				    setCurrentScreen(childCount - 1);
				}
				// Sets the scroll position directly from the view width, with no animation; before
				// layout the width is 0, so this scrolls to 0.
				int x = getCurrentScreen() * getWidth();
				scrollTo(x, 0);
				mweatherIndicator.setCurrentPage(mCurrentScreen);
			} else {
				setCurrentScreen(0);
				scrollTo(0, 0);
				mweatherIndicator.setCurrentPage(0);
			}
			// Stores the count for the growth check in the next rebuild.
			oldScreenCount = childCount;
			firstStart = false;
		}
	}

	void setIndicator(PageIndicator view) {
		mweatherIndicator = view;
	}

	private void addCity() {
		Intent intent = new Intent().setClass(mContext, CityAdd.class);
		intent.putExtra("addOrReplace", true);
		mContext.startActivity(intent);

	}

	/**
	 * Passes the current screen index so the add activity knows which slot to replace.
	 */
	private void replaceCity() {
		int currentScreen = getCurrentScreen();
		Intent intent = new Intent().setClass(mContext, CityAdd.class);
		intent.putExtra("addOrReplace", false);
		intent.putExtra("replaceCity", currentScreen);
		mContext.startActivity(intent);
	}

	/**
	 * For screens other than 0, the three ';'-joined preference strings are split and the entry at
	 * the screen index is used, so all three lists must share the same order and hold at least i+1
	 * entries.
	 */
	private void refresh() {
		int i = getCurrentScreen();
		if (i == 0) {
			startCityLocation();
		} else {
			String allCitys = sharedPreference.getString("AllCityName", null);
			String allLocations = sharedPreference
					.getString("AllCityLocation", null);
			String allUris = sharedPreference.getString("AllCityUri", null);
			if (allLocations != null) {
				String[] citys = allCitys.split(";");
				String[] locations = allLocations.split(";");
				String[] uris = allUris.split(";");
				refreshData(citys[i], locations[i], uris[i]);
			}
		}
	}

	/**
	 * Caught by WeatherLocationManager's receiver, which starts positioning.
	 */
	private void startCityLocation() {
		Intent intent = new Intent();
		intent.setAction("weather_city_location");
		mContext.sendBroadcast(intent);
	}

	private void refreshData(String cityName, String cityId, String uriId) {
		Intent intent = new Intent();
		intent.setAction("zte_weather_get_weather_data");
		intent.putExtra("requestDataCity", cityId);
		intent.putExtra("requestDataCityName", cityName);
		intent.putExtra("requestUri", uriId);
		ComponentName comp = new ComponentName(mContext.getPackageName(),
				"com.talletia.appwidget.weather.WeatherRequestReceiver");
		intent.setComponent(comp);
		mContext.sendBroadcast(intent);

	}

	/**
	 * Index 0 is the page's own link and 1 to 4 are the day buttons. Each screen owns five
	 * consecutive entries, so screen 2 with button 3 reads entry 13. A missing or empty entry
	 * falls back to a fixed home page.
	 */
	private void linkUri(int index) {
		String weatherUrl = "";
		int screen = getCurrentScreen();
		int urlIndex = screen * 5 + index;
		if (weatherUriArray != null && weatherUriArray.size() > urlIndex) {
			weatherUrl = weatherUriArray.get(urlIndex);
		}
		if ("".equals(weatherUrl)) {
			weatherUrl = "http://www.AccuWeather.com/";
		}
		Uri uri = Uri.parse(weatherUrl);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(it);
	}

	public void setWeatherInfoArray(ArrayList<String> array) {
		weatherShareArray = array;
	}

	public void setWeatherShare(View view) {
		mWeatherShare = (TextView) view;
	}

	public void setDefaultCityScreen(int cityscreen) {
		defaultCityScreen = cityscreen;

	}

	public void setWeatherUriArray(ArrayList<String> array) {
		weatherUriArray = array;
	}

	/**
	 * Only onChanged rebuilds the pages; invalidation keeps them as they are.
	 */
	class AdapterDataSetObserver extends DataSetObserver {
		public void onChanged() {
			updateView();
		}

		public void onInvalidated() {
		}
	}
}
