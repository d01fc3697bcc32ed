/*
 * Serves one SQLite table of per-city weather rows through a content provider that accepts two URI
 * shapes: the whole table, or one row by numeric id. onCreate opens the database right away, so a
 * fresh install creates the table, seeds one "auto location" row, writes matching defaults into
 * the WeatherSetting preferences and broadcasts a first weather request to WeatherRequestReceiver.
 * query, update, insert and delete each resolve the URI through the shared static matcher, then
 * work on the table through the one helper. Every write notifies observers of its URI, so cursors
 * returned by query can refresh.
 */
package com.talletia.appwidget.weather;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class WeatherProvider extends ContentProvider {
	/**
	 * Maps the provider's URIs to WEATHER or WEATHER_ID; any other URI yields NO_MATCH, which
	 * every operation turns into an exception.
	 */
	private static final UriMatcher sURLMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Codes returned by sURLMatcher: WEATHER for the table URI and WEATHER_ID for
	 * ".../weather/<digits>".
	 */
	private static final int WEATHER = 1;
	private static final int WEATHER_ID = 2;

	/**
	 * Created in onCreate and shared by every operation, so no operation can run before onCreate
	 * has set it.
	 */
	private SQLiteOpenHelper mOpenHelper;
	/**
	 * Base for the row URIs that insert returns; it holds the same string as
	 * WeatherColumns.CONTENT_URI.
	 */
	private static final Uri WEATHER_URI = Uri
			.parse("content://com.android.ztewidget2d.weather/weather");

	/**
	 * Column names and URIs for clients of the provider; _ID comes from BaseColumns.
	 */
	public static class WeatherColumns implements BaseColumns {
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.android.ztewidget2d.weather/weather");
		/**
		 * Points at row 1, which on a newly created database is the seeded auto-location row,
		 * since SQLite gives the first row of an empty table id 1.
		 */
		public static final Uri CONTENT_URI_1 = Uri
				.parse("content://com.android.ztewidget2d.weather/weather/1");

		/**
		 * Projection whose order matches the inline indexes, so a client can read cursor columns
		 * by position; for example, index 31 is IS_DEFAULT. A new column has to be added here, to
		 * the CREATE TABLE, to the seed INSERT and to the defaults in insert.
		 */
		public static final String[] WEATHER_QUERY_COLUMNS = { WeatherColumns._ID, // 0
				WeatherColumns.CITY_NAME, // 1
				WeatherColumns.CITY_ID, // 2
				WeatherColumns.CURRENT_REPORT_TIME, // 3
				WeatherColumns.CURRENT_CONDITION, // 4
				WeatherColumns.CURRENT_TEMP, // 5
				WeatherColumns.FORECAST_REPORT_TIME, // 6
				WeatherColumns.FORECAST_WEEK1, // 7
				WeatherColumns.FORECAST_CONDITION1, // 8
				WeatherColumns.FORECAST_MIN_TEMP1, // 9
				WeatherColumns.FORECAST_MAX_TEMP1, // 10
				WeatherColumns.FORECAST_WEEK2, // 11
				WeatherColumns.FORECAST_CONDITION2, // 12
				WeatherColumns.FORECAST_MIN_TEMP2, // 13
				WeatherColumns.FORECAST_MAX_TEMP2, // 14
				WeatherColumns.FORECAST_MIN_TEMP, // 15
				WeatherColumns.FORECAST_MAX_TEMP, // 16
				WeatherColumns.CURRENT_TEXT, // 17
				WeatherColumns.FORECAST_WEEK3, // 18
				WeatherColumns.FORECAST_CONDITION3, // 19
				WeatherColumns.FORECAST_MIN_TEMP3, // 20
				WeatherColumns.FORECAST_MAX_TEMP3, // 21
				WeatherColumns.FORECAST_WEEK4, // 22
				WeatherColumns.FORECAST_CONDITION4, // 23
				WeatherColumns.FORECAST_MIN_TEMP4, // 24
				WeatherColumns.FORECAST_MAX_TEMP4, // 25
				WeatherColumns.APP_TEMP, // 26
				WeatherColumns.WIND_SPEED, // 27
				WeatherColumns.VISIBILITY, // 28
				WeatherColumns.HUMIDITY, // 29
				WeatherColumns.UV_INDEX, // 30
				WeatherColumns.IS_DEFAULT, // 31
				WeatherColumns.DATE, // 32
				WeatherColumns.WEEK, // 33
				WeatherColumns.CURRENT_WIDGET_URL, // 34
				WeatherColumns.CURRENT_DETAIL_URL, // 35
				WeatherColumns.FORECAST_URL1, // 36
				WeatherColumns.FORECAST_URL2, // 37
				WeatherColumns.FORECAST_URL3, // 38
				WeatherColumns.FORECAST_URL4, // 39
				WeatherColumns.WIDGET_ADDED // 40
		};

		public static final String CITY_NAME = "cityname";
		public static final String CITY_ID = "cityid";
		public static final String CURRENT_REPORT_TIME = "c_reporttime";
		public static final String CURRENT_CONDITION = "c_condition";
		public static final String CURRENT_TEMP = "c_temp";
		public static final String FORECAST_REPORT_TIME = "f_reporttime";
		public static final String FORECAST_WEEK1 = "f_week1";
		public static final String FORECAST_CONDITION1 = "f_condition1";
		public static final String FORECAST_MIN_TEMP1 = "f_mintemp1";
		public static final String FORECAST_MAX_TEMP1 = "f_maxtemp1";
		public static final String FORECAST_WEEK2 = "f_week2";
		public static final String FORECAST_CONDITION2 = "f_condition2";
		public static final String FORECAST_MIN_TEMP2 = "f_mintemp2";
		public static final String FORECAST_MAX_TEMP2 = "f_maxtemp2";
		public static final String FORECAST_MIN_TEMP = "f_mintemp";
		public static final String FORECAST_MAX_TEMP = "f_maxtemp";
		public static final String CURRENT_TEXT = "c_text";
		public static final String FORECAST_WEEK3 = "f_week3";
		public static final String FORECAST_CONDITION3 = "f_condition3";
		public static final String FORECAST_MIN_TEMP3 = "f_mintemp3";
		public static final String FORECAST_MAX_TEMP3 = "f_maxtemp3";
		public static final String FORECAST_WEEK4 = "f_week4";
		public static final String FORECAST_CONDITION4 = "f_condition4";
		public static final String FORECAST_MIN_TEMP4 = "f_mintemp4";
		public static final String FORECAST_MAX_TEMP4 = "f_maxtemp4";
		public static final String APP_TEMP = "c_apptemp";
		public static final String WIND_SPEED = "c_windspeed";
		public static final String VISIBILITY = "c_visibility";
		public static final String HUMIDITY = "c_humidity";
		public static final String UV_INDEX = "c_uv";

		/**
		 * Stored as INTEGER; the seed row sets it to 1 and insert defaults it to 0.
		 */
		public static final String IS_DEFAULT = "is_default";
		public static final String DATE = "c_date";
		public static final String WEEK = "c_week";
		public static final String CURRENT_WIDGET_URL = "c_widgeturl";
		public static final String CURRENT_DETAIL_URL = "c_detailurl";
		public static final String FORECAST_URL1 = "f_url1";
		public static final String FORECAST_URL2 = "f_url2";
		public static final String FORECAST_URL3 = "f_url3";
		public static final String FORECAST_URL4 = "f_url4";
		public static final String WIDGET_ADDED = "widget_added";

	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Kept so that onCreate can reach the preferences and send the first broadcast.
		 */
		private Context mContext;

		public DatabaseHelper(Context context) {
			// The file is weather.db at version 1; raising the version makes onUpgrade drop every
			// stored row.
			super(context, "weather.db", null, 1);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Condition columns and IS_DEFAULT are INTEGER, and almost all others are TEXT.
			// CURRENT_REPORT_TIME is declared LONG, which SQLite's type rules give NUMERIC
			// affinity. _ID as INTEGER PRIMARY KEY is the rowid, so SQLite assigns it when it is
			// left out.
			db.execSQL("CREATE TABLE weather (" + WeatherColumns._ID
					+ " INTEGER PRIMARY KEY," + WeatherColumns.CITY_NAME
					+ " TEXT, " + WeatherColumns.CITY_ID + " TEXT, "
					+ WeatherColumns.CURRENT_REPORT_TIME + " LONG, "
					+ WeatherColumns.CURRENT_CONDITION + " INTEGER, "
					+ WeatherColumns.CURRENT_TEMP + " TEXT, "
					+ WeatherColumns.FORECAST_REPORT_TIME + " TEXT, "
					+ WeatherColumns.FORECAST_WEEK1 + " TEXT, "
					+ WeatherColumns.FORECAST_CONDITION1 + " INTEGER, "
					+ WeatherColumns.FORECAST_MIN_TEMP1 + " TEXT, "
					+ WeatherColumns.FORECAST_MAX_TEMP1 + " TEXT, "
					+ WeatherColumns.FORECAST_WEEK2 + " TEXT, "
					+ WeatherColumns.FORECAST_CONDITION2 + " INTEGER, "
					+ WeatherColumns.FORECAST_MIN_TEMP2 + " TEXT, "
					+ WeatherColumns.FORECAST_MAX_TEMP2 + " TEXT, "
					+ WeatherColumns.FORECAST_MIN_TEMP + " TEXT, "
					+ WeatherColumns.FORECAST_MAX_TEMP + " TEXT, "
					+ WeatherColumns.CURRENT_TEXT + " TEXT, "
					+ WeatherColumns.FORECAST_WEEK3 + " TEXT, "
					+ WeatherColumns.FORECAST_CONDITION3 + " INTEGER, "
					+ WeatherColumns.FORECAST_MIN_TEMP3 + " TEXT, "
					+ WeatherColumns.FORECAST_MAX_TEMP3 + " TEXT, "
					+ WeatherColumns.FORECAST_WEEK4 + " TEXT, "
					+ WeatherColumns.FORECAST_CONDITION4 + " INTEGER, "
					+ WeatherColumns.FORECAST_MIN_TEMP4 + " TEXT, "
					+ WeatherColumns.FORECAST_MAX_TEMP4 + " TEXT, "
					+ WeatherColumns.APP_TEMP + " TEXT, "
					+ WeatherColumns.WIND_SPEED + " TEXT, "
					+ WeatherColumns.VISIBILITY + " TEXT, "
					+ WeatherColumns.HUMIDITY + " TEXT, "
					+ WeatherColumns.UV_INDEX + " TEXT, "
					+ WeatherColumns.IS_DEFAULT + " INTEGER, "
					+ WeatherColumns.DATE + " TEXT, " 
					+ WeatherColumns.WEEK + " TEXT, "
					+ WeatherColumns.CURRENT_WIDGET_URL + " TEXT, "
					+ WeatherColumns.CURRENT_DETAIL_URL + " TEXT, " 
					+ WeatherColumns.FORECAST_URL1 + " TEXT, " 
					+ WeatherColumns.FORECAST_URL2 + " TEXT, " 
					+ WeatherColumns.FORECAST_URL3 + " TEXT, " 
					+ WeatherColumns.FORECAST_URL4 + " TEXT, " 
					+ WeatherColumns.WIDGET_ADDED + " TEXT" 
					+");");
			// Names 40 columns in the same order as the VALUES tuple below and leaves out _ID so
			// that SQLite assigns it.
			String insertMe = "INSERT INTO weather (" 
			+ WeatherColumns.CITY_NAME + "," 
			+ WeatherColumns.CITY_ID + ", " 
					+ WeatherColumns.CURRENT_REPORT_TIME + ", "
					+ WeatherColumns.CURRENT_CONDITION + ", "
					+ WeatherColumns.CURRENT_TEMP + ", "
					+ WeatherColumns.FORECAST_REPORT_TIME + ", "
					+ WeatherColumns.FORECAST_WEEK1 + ", "
					+ WeatherColumns.FORECAST_CONDITION1 + ", "
					+ WeatherColumns.FORECAST_MIN_TEMP1 + ", "
					+ WeatherColumns.FORECAST_MAX_TEMP1 + ", "
					+ WeatherColumns.FORECAST_WEEK2 + ", "
					+ WeatherColumns.FORECAST_CONDITION2 + ", "
					+ WeatherColumns.FORECAST_MIN_TEMP2 + ", "
					+ WeatherColumns.FORECAST_MAX_TEMP2 + ","
					+ WeatherColumns.FORECAST_MIN_TEMP + ", "
					+ WeatherColumns.FORECAST_MAX_TEMP + ", "
					+ WeatherColumns.CURRENT_TEXT + ","
					+ WeatherColumns.FORECAST_WEEK3 + ", "
					+ WeatherColumns.FORECAST_CONDITION3 + ", "
					+ WeatherColumns.FORECAST_MIN_TEMP3 + ", "
					+ WeatherColumns.FORECAST_MAX_TEMP3 + ","
					+ WeatherColumns.FORECAST_WEEK4 + ", "
					+ WeatherColumns.FORECAST_CONDITION4 + ", "
					+ WeatherColumns.FORECAST_MIN_TEMP4 + ", "
					+ WeatherColumns.FORECAST_MAX_TEMP4 + ","
					+ WeatherColumns.APP_TEMP + ","
					+ WeatherColumns.WIND_SPEED + ","
					+ WeatherColumns.VISIBILITY + ","
					+ WeatherColumns.HUMIDITY + ","
					+ WeatherColumns.UV_INDEX + ","
					+ WeatherColumns.IS_DEFAULT + ","
					+ WeatherColumns.DATE + ","
					+ WeatherColumns.WEEK + ","
					+ WeatherColumns.CURRENT_WIDGET_URL + ","
					+ WeatherColumns.CURRENT_DETAIL_URL + "," 
					+ WeatherColumns.FORECAST_URL1 + ","
					+ WeatherColumns.FORECAST_URL2 + ","
					+ WeatherColumns.FORECAST_URL3 + ","
					+ WeatherColumns.FORECAST_URL4 + ","
					+ WeatherColumns.WIDGET_ADDED
					+ ") VALUES ";
			// Seeds the auto-location row: name 'auto location', id 'cityId:0', zero for the time
			// and condition columns, 1 at position 31 (IS_DEFAULT), and empty strings for
			// everything else.
			db.execSQL(insertMe
					+ "('auto location','cityId:0',  0, 0, '', '',  '', 0, '', '',  '', 0, '', '','', '', '','', 0, '', '','', 0, '', '','', '','', '','', 1,'','','','','','','','','');");
			// Runs only from onCreate, which means on first creation of the file or after
			// onUpgrade, so the preferences always describe the freshly seeded row.
			setLocationCity();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int currentVersion) {
			// Upgrading discards all cities; onCreate then re-seeds row 1, resets the preferences
			// and broadcasts again.
			db.execSQL("DROP TABLE IF EXISTS weather");
			onCreate(db);
		}

		private void setLocationCity() {
			// commit writes synchronously, so the values are stored before startCityLocation sends
			// its broadcast.
			SharedPreferences.Editor weatherPrefEditor = mContext
					.getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE).edit();
			weatherPrefEditor.putString("AllCityName", "auto location");
			weatherPrefEditor.putString("AllCityLocation", "cityId:0");
			// "1" is the id of the seed row, which matches CONTENT_URI_1.
			weatherPrefEditor.putString("AllCityUri", "1");
			weatherPrefEditor.putString("weatherLocationCityId", "cityId:0");
			weatherPrefEditor.commit();
			// Called after the commit, so the receiver and the service it starts can read the new
			// preferences.
			startCityLocation();
		}

		private void startCityLocation() {

			// The explicit component sends the broadcast only to WeatherRequestReceiver. That
			// receiver takes this action through its final branch, which both schedules the next
			// refresh and starts the data service. The extra marks the request as the first
			// location lookup.
			Intent intent = new Intent();
			intent.setAction("zte_weather_get_weather_data");
			intent.putExtra("weather_city_location_first", true);
			ComponentName comp = new ComponentName(mContext.getPackageName(),
					"com.talletia.appwidget.weather.WeatherRequestReceiver");
			intent.setComponent(comp);
			mContext.sendBroadcast(intent);
		}
	}

	static {
		// "#" matches only a segment of digits, so "weather/abc" returns NO_MATCH and is rejected.
		sURLMatcher.addURI("com.android.ztewidget2d.weather", "weather",
				WEATHER);
		sURLMatcher.addURI("com.android.ztewidget2d.weather", "weather/#",
				WEATHER_ID);
	}

	@Override
	public boolean onCreate() {
		// Asking for a writable database here forces creation or upgrade when the provider starts,
		// not at the first query, so the seed row and the first broadcast happen early.
		mOpenHelper = new DatabaseHelper(getContext());
		mOpenHelper.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection,
			String[] selectionArgs, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = sURLMatcher.match(url);
		switch (match) {
		case WEATHER: {
			qb.setTables("weather");
			break;
		}

		case WEATHER_ID: {
			qb.setTables("weather");
			// The second path segment is the row id; the matcher has already checked that it is
			// all digits. SQLiteQueryBuilder ANDs this clause with the caller's selection.
			qb.appendWhere("_id=");
			qb.appendWhere(url.getPathSegments().get(1));
			break;
		}

		default: {
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// No GROUP BY or HAVING; the projection, selection and sort order come straight from the
		// caller.
		Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, null,
				null, sort);
		// On success, the cursor is registered for change notifications on the URI it was queried
		// with, so the notifyChange calls in update, insert and delete can reach it.
		if (ret == null) {
			Log.e("fz", "weather.query: failed");
		} else {
			ret.setNotificationUri(getContext().getContentResolver(), url);
		}

		return ret;
	}

	@Override
	public String getType(Uri url) {
		// A table URI gives the dir MIME type and a row URI gives the item type; any other URI
		// throws.
		int match = sURLMatcher.match(url);
		switch (match) {
		case WEATHER: {
			return "vnd.android.cursor.dir/weather";
		}

		case WEATHER_ID: {
			return "vnd.android.cursor.item/weather";
		}

		default: {
			throw new IllegalArgumentException("Unknown URL");
		}
		}
	}

	/**
	 * Only a single-row URI can be updated. The row is chosen by its id alone, and the where and
	 * whereArgs parameters are not used.
	 */
	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		int count;
		long rowId = 0;
		int match = sURLMatcher.match(url);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (match) {
		case WEATHER_ID: {
			String segment = url.getPathSegments().get(1);
			// The matcher allows a digit string of any length, so an id beyond the range of long
			// makes parseLong throw NumberFormatException.
			rowId = Long.parseLong(segment);
			count = db.update("weather", values, "_id=" + rowId, null);
			// Observers are notified even when count is 0, which happens when no row has that id.
			getContext().getContentResolver().notifyChange(url, null);
			return count;
		}

		default: {
			throw new UnsupportedOperationException("Cannot update URL: " + url);
		}
		}
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		// Rows can be inserted only through the table URI; a row URI throws.
		if (sURLMatcher.match(url) != WEATHER) {
			throw new IllegalArgumentException("Cannot insert into URL: " + url);
		}
		ContentValues values;
		if (initialValues != null) {
			// Works on a copy so that the defaults added below never change the caller's
			// ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Every column the caller leaves out gets an empty string or 0, so each inserted row has a
		// value in all 40 data columns and IS_DEFAULT defaults to 0.
		if (values.containsKey(WeatherColumns.CITY_NAME) == false) {
			values.put(WeatherColumns.CITY_NAME, "");
		}
		if (values.containsKey(WeatherColumns.CITY_ID) == false) {
			values.put(WeatherColumns.CITY_ID, "");
		}
		if (values.containsKey(WeatherColumns.CURRENT_REPORT_TIME) == false) {
			values.put(WeatherColumns.CURRENT_REPORT_TIME, 0);
		}
		if (values.containsKey(WeatherColumns.CURRENT_CONDITION) == false) {
			values.put(WeatherColumns.CURRENT_CONDITION, 0);
		}

		if (values.containsKey(WeatherColumns.CURRENT_TEMP) == false) {
			values.put(WeatherColumns.CURRENT_TEMP, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_REPORT_TIME) == false) {
			values.put(WeatherColumns.FORECAST_REPORT_TIME, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_WEEK1) == false) {
			values.put(WeatherColumns.FORECAST_WEEK1, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_CONDITION1) == false) {
			values.put(WeatherColumns.FORECAST_CONDITION1, 0);
		}
		if (values.containsKey(WeatherColumns.FORECAST_MIN_TEMP1) == false) {
			values.put(WeatherColumns.FORECAST_MIN_TEMP1, "");
		}

		if (values.containsKey(WeatherColumns.FORECAST_MAX_TEMP1) == false) {
			values.put(WeatherColumns.FORECAST_MAX_TEMP1, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_WEEK2) == false) {
			values.put(WeatherColumns.FORECAST_WEEK2, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_CONDITION2) == false) {
			values.put(WeatherColumns.FORECAST_CONDITION2, 0);
		}
		if (values.containsKey(WeatherColumns.FORECAST_MIN_TEMP2) == false) {
			values.put(WeatherColumns.FORECAST_MIN_TEMP2, "");
		}

		if (values.containsKey(WeatherColumns.FORECAST_MAX_TEMP2) == false) {
			values.put(WeatherColumns.FORECAST_MAX_TEMP2, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_MIN_TEMP) == false) {
			values.put(WeatherColumns.FORECAST_MIN_TEMP, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_MAX_TEMP) == false) {
			values.put(WeatherColumns.FORECAST_MAX_TEMP, "");
		}
		if (values.containsKey(WeatherColumns.CURRENT_TEXT) == false) {
			values.put(WeatherColumns.CURRENT_TEXT, "");
		}

		if (values.containsKey(WeatherColumns.FORECAST_WEEK3) == false) {
			values.put(WeatherColumns.FORECAST_WEEK3, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_CONDITION3) == false) {
			values.put(WeatherColumns.FORECAST_CONDITION3, 0);
		}
		if (values.containsKey(WeatherColumns.FORECAST_MIN_TEMP3) == false) {
			values.put(WeatherColumns.FORECAST_MIN_TEMP3, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_MAX_TEMP3) == false) {
			values.put(WeatherColumns.FORECAST_MAX_TEMP3, "");
		}

		if (values.containsKey(WeatherColumns.FORECAST_WEEK4) == false) {
			values.put(WeatherColumns.FORECAST_WEEK4, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_CONDITION4) == false) {
			values.put(WeatherColumns.FORECAST_CONDITION4, 0);
		}
		if (values.containsKey(WeatherColumns.FORECAST_MIN_TEMP4) == false) {
			values.put(WeatherColumns.FORECAST_MIN_TEMP4, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_MAX_TEMP4) == false) {
			values.put(WeatherColumns.FORECAST_MAX_TEMP4, "");
		}

		if (values.containsKey(WeatherColumns.APP_TEMP) == false) {
			values.put(WeatherColumns.APP_TEMP, "");
		}
		if (values.containsKey(WeatherColumns.WIND_SPEED) == false) {
			values.put(WeatherColumns.WIND_SPEED, "");
		}
		if (values.containsKey(WeatherColumns.VISIBILITY) == false) {
			values.put(WeatherColumns.VISIBILITY, "");
		}
		if (values.containsKey(WeatherColumns.HUMIDITY) == false) {
			values.put(WeatherColumns.HUMIDITY, "");
		}
		if (values.containsKey(WeatherColumns.UV_INDEX) == false) {
			values.put(WeatherColumns.UV_INDEX, "");
		}

		if (values.containsKey(WeatherColumns.IS_DEFAULT) == false) {
			values.put(WeatherColumns.IS_DEFAULT, 0);
		}
		if (values.containsKey(WeatherColumns.DATE) == false) {
			values.put(WeatherColumns.DATE, "");
		}
		if (values.containsKey(WeatherColumns.WEEK) == false) {
			values.put(WeatherColumns.WEEK, "");
		}
		if (values.containsKey(WeatherColumns.CURRENT_WIDGET_URL) == false) {
			values.put(WeatherColumns.CURRENT_WIDGET_URL, "");
		}
		if (values.containsKey(WeatherColumns.CURRENT_DETAIL_URL) == false) {
			values.put(WeatherColumns.CURRENT_DETAIL_URL, "");
		}
		
		if (values.containsKey(WeatherColumns.FORECAST_URL1) == false) {
			values.put(WeatherColumns.FORECAST_URL1, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_URL2) == false) {
			values.put(WeatherColumns.FORECAST_URL2, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_URL3) == false) {
			values.put(WeatherColumns.FORECAST_URL3, "");
		}
		if (values.containsKey(WeatherColumns.FORECAST_URL4) == false) {
			values.put(WeatherColumns.FORECAST_URL4, "");
		}

		if (values.containsKey(WeatherColumns.WIDGET_ADDED) == false) {
			values.put(WeatherColumns.WIDGET_ADDED, "");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// CITY_NAME is the null-column hack. values always holds at least CITY_NAME at this point,
		// so the hack never comes into play.
		long rowId = db.insert("weather", WeatherColumns.CITY_NAME, values);
		
		// SQLiteDatabase.insert returns -1 on failure; that is turned into an SQLException here,
		// not returned as a null URI.
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + url);
		}

		// Builds the row URI from the new id; for example, rowId 3 gives ".../weather/3".
		// Observers are notified on that row URI, not on the table URI.
		Uri newUrl = ContentUris.withAppendedId(WEATHER_URI, rowId);
		getContext().getContentResolver().notifyChange(newUrl, null);
		return newUrl;
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;

		long rowId = 0;
		switch (sURLMatcher.match(url)) {
		// On the table URI the caller's where is passed through unchanged, so a null where deletes
		// every row, including the seeded row 1.
		case WEATHER:
			count = db.delete("weather", where, whereArgs);
			break;
		case WEATHER_ID: {
			String segment = url.getPathSegments().get(1);
			// parseLong only checks the segment: a too-long id throws here, but the where clause
			// is built from the segment string.
			rowId = Long.parseLong(segment);
			// Joins the row id with the caller's clause. For example, segment "4" and where
			// "cityid=?" give "_id=4 AND (cityid=?)". The parentheses keep an OR in the caller's
			// clause from widening the match beyond row 4.
			if (TextUtils.isEmpty(where) == true) {
				where = "_id=" + segment;
			} else {
				where = "_id=" + segment + " AND (" + where + ")";
			}

			count = db.delete("weather", where, whereArgs);
			break;
		}

		default:
			throw new IllegalArgumentException("Cannot delete from URL: " + url);
		}
		// Notifies the URI as it was given, whether or not any row was removed.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}
}
