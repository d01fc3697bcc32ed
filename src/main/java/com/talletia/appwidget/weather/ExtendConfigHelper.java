/*
 * Loads optional device customization for the weather widget from an XML file at a fixed system
 * path into static fields. Each setting pairs a value field with an "Enable" flag that becomes
 * true only when the file supplied that key with the expected element type, so callers can tell a
 * configured value from the built-in default. Check parses only when the file exists and no
 * earlier parse ran. Because decodeXmlFileExtendCustom sets isReadXML at its end whether it
 * succeeds or fails, Check parses at most once per process. ExtendedCustomEnable becomes true only
 * when that parse reaches the end of the document.
 */
package com.talletia.appwidget.weather;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ExtendConfigHelper {
    /**
     * Gates only the missing-file and wrong-type log lines.
     */
    private static boolean DEBUG = true;
    /**
     * Set at the end of every decode attempt, including failed ones, and checked by Check before
     * parsing.
     */
    private static boolean isReadXML = false;
    //Extend Customization
    public static boolean ExtendedCustomEnable = false;

    //extend custom weather
    public  static boolean exCfgNeedWeatherWidget = true;
    public  static boolean ExCfgWeatherWidgetEnable = false;

    /**
     * -1 marks the unit as unset; the Enable flag below becomes true only for a value of 0 or
     * more.
     */
    public  static int exCfgWeatherWidgetDefaultUnit = -1;
    public  static boolean ExCfgDefaultUnitEnable = false;

    public  static boolean exCfgWeatherWidgetAutoUpdate = false;
    public  static boolean ExCfgWeatherWidgetAutoUpdateEnable = false;

    public  static boolean exCfgWeatherWidgetBootUpdate = false;
    public  static boolean ExCfgWeatherWidgetBootUpdateEnable = false;

    public  static boolean exCfgNeedAttention = false;
    public  static boolean ExCfgNeedAttentionEnable = false;
    public static void Check(Context context){
        
        File file = new File("/system/etc/custom_config/app/ZTEWeather/configWeather.xml");
        
        if (!file.exists()){
            if (DEBUG){
                Log.d("ExtendConfigHelper","file is not exist!");
            }
        }else{
            // isReadXML is tested first, so a second Check call does not reopen the file.
            if (!isReadXML && decodeXmlFileExtendCustom(context, file)) {
                ExtendedCustomEnable = true;
            }
        }
    }
    public static boolean decodeXmlFileExtendCustom(Context context,File file) {
        FileInputStream stream = null;
        boolean success = false;
        try {
            stream = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(stream, null);

            int type;
            // Every start tag is examined. Its element name gives the type ("bool" or "integer")
            // and its name attribute gives the key. For example, <bool
            // name="config_autoUpdate">true</bool> sets exCfgWeatherWidgetAutoUpdate and
            // ExCfgWeatherWidgetAutoUpdateEnable to true.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String keyType = parser.getName();
                    String keyName = parser.getAttributeValue(null, "name");
                    
                    if("config_need_weather_widget".equals(keyName)){
                        if ("bool".equals(keyType)) {
                            String value = parser.nextText();
                            // Boolean.valueOf yields true only for "true" in any letter case;
                            // other text yields false but still marks the setting as configured.
                            exCfgNeedWeatherWidget = Boolean.valueOf(value) ;
                            ExCfgWeatherWidgetEnable = true;
                        } else {
                            if (DEBUG){
                                Log.e("ExtendConfigHelper", "other tyle=" + keyType);
                            }
                        }
                    }
                    
                    else if("config_bootUpdate".equals(keyName)){
                        if ("bool".equals(keyType)) {
                            String value = parser.nextText();
                            exCfgWeatherWidgetBootUpdate = Boolean.valueOf(value) ;
                            ExCfgWeatherWidgetBootUpdateEnable = true;
                        } else {
                            if (DEBUG){
                                Log.e("ExtendConfigHelper", "other tyle=" + keyType);
                            }
                        }
                    }
                    else if("default_unit".equals(keyName)){
                        if ("integer".equals(keyType)) {
                            String value = parser.nextText();
                            // Non-numeric text makes Integer.valueOf throw NumberFormatException,
                            // which is caught below; settings read before that tag keep their new
                            // values.
                            exCfgWeatherWidgetDefaultUnit = Integer.valueOf(value) ;
                            // A negative value is stored but leaves ExCfgDefaultUnitEnable false.
                            if(exCfgWeatherWidgetDefaultUnit >=0){
                            	ExCfgDefaultUnitEnable = true;
                            }
                        } else {
                            if (DEBUG){
                                Log.e("ExtendConfigHelper", "other tyle=" + keyType);
                            }
                        }
                    }
                    else if("config_autoUpdate".equals(keyName)){
                        if ("bool".equals(keyType)) {
                            String value = parser.nextText();
                            exCfgWeatherWidgetAutoUpdate = Boolean.valueOf(value) ;
                            ExCfgWeatherWidgetAutoUpdateEnable = true;
                        } else {
                            if (DEBUG){
                                Log.e("ExtendConfigHelper", "other tyle=" + keyType);
                            }
                        }
                    }
                    else if("config_needAttention".equals(keyName)){
                        if ("bool".equals(keyType)) {
                            String value = parser.nextText();
                            exCfgNeedAttention = Boolean.valueOf(value) ;
                            ExCfgNeedAttentionEnable = true;
                        } else {
                            if (DEBUG){
                                Log.e("ExtendConfigHelper", "other tyle=" + keyType);
                            }
                        }
                    }
                }
            }
            // Reached only when the loop hits the end of the document without a listed exception.
            success = true;
        } catch (NullPointerException e) {
            Log.e("ExtendConfigHelper", "failed parsing " + file, e);            
        } catch (NumberFormatException e) {
            Log.e("ExtendConfigHelper", "failed parsing " + file, e);            
        } catch (XmlPullParserException e) {
            Log.e("ExtendConfigHelper", "failed parsing " + file, e);
        } catch (IOException e) {
            Log.e("ExtendConfigHelper", "failed parsing " + file, e);
        } catch (IndexOutOfBoundsException e) {
            Log.e("ExtendConfigHelper", "failed parsing " + file, e);
        }
        // Runs after both a completed parse and a caught exception; an error while closing is
        // ignored.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        isReadXML = true;
        return success;
    }
}
