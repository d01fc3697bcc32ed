/*
 * Reads theme resources by name from the theme package whose name is stored in the WeatherSetting
 * preferences, falling back to a default package name from the string resources.
 */
package com.talletia.appwidget.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.talletia.theme.lib.ApkResExplorer;

public class Utils {
    
	/**
	 * Returns null when the drawable is missing, when it is not a BitmapDrawable (the cast throws
	 * and is caught), or when any other exception is raised.
	 */
	public static Bitmap getBitmapDrawable(Context context, String drawName) {
		String packageName = getThemePackageName(context);
	    try{
	         ApkResExplorer apkResExp = ApkResExplorer.getInstance(context, packageName);
	         BitmapDrawable b = (BitmapDrawable) apkResExp.getDrawable(drawName);
	         if(b != null)
	         {
	            return b.getBitmap(); 
	         }     
	    }catch(Exception e)
	    {
	    	Log.i("Theme.Utils","getBitmapDrawable exception drawname="+drawName); 
	    }	    
	    return null;			
	}
		
	public static int getColor(Context context, String packageName , String colorName) {
	    // Returned unchanged on any failure; -1 is also opaque white in ARGB, so a failed lookup
	    // cannot be told apart from white.
	    int color = -1;
	    
	    try{
	         ApkResExplorer apkResExp = ApkResExplorer.getInstance(context, packageName);
	         color = apkResExp.getColor(colorName);
	    }catch(Exception e)
	    {
	    	Log.i("Theme.Utils","getcolor exception colorName="+colorName); 
	    }	    
	    return color;			
	}
	
	public static void setThemePackageName(Context context,String name){
		SharedPreferences.Editor weatherPrefEditor = context.getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE).edit();
		weatherPrefEditor.putString("weather_theme_package", name);
		// commit writes synchronously, so getThemePackageName sees the new name as soon as this
		// returns.
		weatherPrefEditor.commit();
	}
	
	public static String getThemePackageName(Context context){
		String DEFAULT_NAME = context.getString(R.string.default_theme_package);
		String themeName = context.getSharedPreferences("WeatherSetting", Context.MODE_PRIVATE).getString("weather_theme_package", DEFAULT_NAME);
		return themeName;
	}	
		
}
