/*
 * Static helpers for a weather widget: they format a refresh time, cut a timestamp back to local
 * midnight, find a weekday index, parse slash-separated dates, build five month/day labels, shift
 * the five day slots held in a WeatherInfo, and map an encoded location to a short display city
 * name. updateView calls getWeekIndex itself and takes a label list shaped like the one
 * getObservationDate builds, so both should be built from the same base time for weekday and date
 * to agree. UsualLocationToCityName depends on two string-array resources read by index in
 * parallel, then trims the matched entry with getChinaCityName.
 */
package com.talletia.appwidget.weather;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds only static methods and no fields, so no state is shared between calls and they can run in
 * any order.
 */
class WeatherUtils {

    /**
     * Returns the refresh_error resource string when time is 0; otherwise DateUtils renders only
     * the time of day for that instant, with no date part.
     */
    public static String formatTime(Context context, long time) {
        // Starting from the error text means the zero case needs no else branch.
        String              formatTimeString    = context.getString(R.string.refresh_error);
        if (0 != time) { // 0 means no refresh time is known
            int flags               = DateUtils.FORMAT_SHOW_TIME;
            formatTimeString        = DateUtils.formatDateTime(context, time, flags);
        }
        
        return formatTimeString;
    }
    
    /**
     * Returns 00:00:00.000 of the same calendar day in the default time zone; an afternoon
     * timestamp comes back as the millisecond value of that day's midnight, so any two instants on
     * one local day map to the same result.
     */
    public static long getStartTime(long nowTime) {
        Calendar  ca                = Calendar.getInstance();
        ca.clear();
        ca.setTimeInMillis(nowTime);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        return ca.getTimeInMillis();
    }
    
    /**
     * Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 yields 0 for
     * Sunday through 6 for Saturday, the indexing that updateView uses for weekArray.
     */
    public static int getWeekIndex(long dateTime) {
        Calendar  ca                = Calendar.getInstance();
        ca.clear();
        ca.setTimeInMillis(dateTime);
        return ca.get(Calendar.DAY_OF_WEEK) - 1;
    }
    
    /**
     * Reads the parts in month/day/year order and returns local midnight of that day; null, or
     * fewer than three parts after splitting on "/", gives 0, any parts after the third are
     * ignored, and a part that is not an integer throws NumberFormatException.
     */
    public static long getObservationTime(String date) {
        long observationTime        = 0L;
        if (null != date) {
            String[]    dateArray   = date.split("/");
            if (dateArray.length > 2) {
                Calendar  ca                = Calendar.getInstance();
                // Clearing first keeps hour, minute and other unset fields from taking the current
                // time; with Calendar's default lenient mode, out-of-range values roll over, so
                // month 13 lands in January of the following year.
                ca.clear();
                ca.set(Calendar.YEAR, Integer.parseInt(dateArray[2]));
                // Calendar months are zero-based, so input month 1 becomes 0.
                ca.set(Calendar.MONTH, Integer.parseInt(dateArray[0]) - 1);
                ca.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateArray[1]));
                ca.set(Calendar.HOUR_OF_DAY, 0);
                ca.set(Calendar.MINUTE, 0);
                ca.set(Calendar.SECOND, 0);
                ca.set(Calendar.MILLISECOND, 0);
                observationTime         = ca.getTimeInMillis();
            }
        }
        
        return observationTime;
    }
    
    /**
     * Fills the caller's list when one is given, clearing it first, and creates a new list only on
     * null; the result always has exactly five entries, for currentTime and the four following
     * 24-hour steps.
     */
    public static ArrayList<String> getObservationDate(ArrayList<String> dateArray, long currentTime) {
        if (null == dateArray) dateArray        = new ArrayList<String>();
        dateArray.clear();
        
        Calendar    ca              = Calendar.getInstance();
        // five days starting at currentTime, one day apart
        for (int i = 0; i < 5; i++) {
            // i is an int but DAY_IN_MILLIS is a long, so the product is computed as a long and
            // cannot overflow; i = 4 adds 345,600,000 ms.
            ca.setTimeInMillis((currentTime + i * DateUtils.DAY_IN_MILLIS));
            // The two ints are added before any String appears, so a zero-based month of 0 with
            // day 5 gives "1/5"; labels carry no leading zeros and no year.
            String  date            = ca.get(Calendar.MONTH) + 1 + "/" + ca.get(Calendar.DAY_OF_MONTH);
            dateArray.add(date);
        }
        
        return dateArray;
    }
    
    /**
     * Shifts the five day slots (current, then forecasts 1 to 4) by viewIndex days. Positive
     * values move later days toward current; negative values push days toward forecast 4. Slots
     * left without data get "" and condition 0. A label for the day i days after time is
     * dateArray.get(i) plus weekArray[(weekIndex + i) % 7], so dateArray needs five entries and
     * weekArray seven, with index 0 matching Sunday.
     */
    public static void updateView(int viewIndex, long time, WeatherInfo wInfo, ArrayList<String> dateArray, String[] weekArray){
        // A time of 0 marks an unknown base day; wInfo is then left entirely unchanged, and
        // dateArray and weekArray are not touched.
        if (0 == time) return;
        
        // For a Wednesday base time this is 3, so a label two days on uses weekArray[5], and one
        // four days on uses weekArray[(3 + 4) % 7] = weekArray[0].
        int weekIndex               = WeatherUtils.getWeekIndex(time);
        
        switch (viewIndex) {
        case 0:
            break;
            
        case 1:
            // Positive shifts copy into the lowest slot first, so each source slot is read before
            // a later step overwrites it; reordering these steps would copy values that were
            // already shifted. The current temperature takes the forecast minimum because a
            // forecast slot has no single temperature.
            wInfo.setCurrentConditionImg(wInfo.getForecastCondition1());          
            wInfo.setCurrentTemp(wInfo.getForecastTempMin1());
            wInfo.setCurrentTempMin(wInfo.getForecastTempMin1());
            wInfo.setCurrentTempMax(wInfo.getForecastTempMax1());           

            wInfo.setForecastTempMin1(wInfo.getForecastTempMin2());
            wInfo.setForecastTempMax1(wInfo.getForecastTempMax2());
            wInfo.setForecastCondition1(wInfo.getForecastCondition2());           

            wInfo.setForecastTempMin2(wInfo.getForecastTempMin3());
            wInfo.setForecastTempMax2(wInfo.getForecastTempMax3());
            wInfo.setForecastCondition2(wInfo.getForecastCondition3());          

            wInfo.setForecastTempMin3(wInfo.getForecastTempMin4());
            wInfo.setForecastTempMax3(wInfo.getForecastTempMax4());
            wInfo.setForecastCondition3(wInfo.getForecastCondition4());          
                        
            // After a one-day shift only four days of data remain, so the last slot is blanked;
            // the remaining slot labels are rebuilt so that forecast slot k names the day k + 1
            // days after time.
            wInfo.setForecastWeek4("");            
            wInfo.setForecastTempMin4("");
            wInfo.setForecastTempMax4("");
            wInfo.setForecastCondition4(0);
            
            // With a Wednesday base time, forecast 1 now shows day 2: dateArray.get(2) with
            // weekArray[5].
            wInfo.setForecastWeek1(dateArray.get(2) + " " + weekArray[(weekIndex + 2) % 7]);            
            wInfo.setForecastWeek2(dateArray.get(3) + " " + weekArray[(weekIndex + 3) % 7]);
            wInfo.setForecastWeek3(dateArray.get(4) + " " + weekArray[(weekIndex + 4) % 7]);
            break;
        
        case 2:
            // A two-day shift follows the same ascending copy order; slots 3 and 4 are blanked
            // because no data exists beyond the old forecast 4.
            wInfo.setCurrentConditionImg(wInfo.getForecastCondition2());           
            wInfo.setCurrentTemp(wInfo.getForecastTempMin2());
            wInfo.setCurrentTempMin(wInfo.getForecastTempMin2());
            wInfo.setCurrentTempMax(wInfo.getForecastTempMax2());

            wInfo.setForecastTempMin1(wInfo.getForecastTempMin3());
            wInfo.setForecastTempMax1(wInfo.getForecastTempMax3());
            wInfo.setForecastCondition1(wInfo.getForecastCondition3());

            wInfo.setForecastTempMin2(wInfo.getForecastTempMin4());
            wInfo.setForecastTempMax2(wInfo.getForecastTempMax4());
            wInfo.setForecastCondition2(wInfo.getForecastCondition4());            

            wInfo.setForecastWeek3("");            
            wInfo.setForecastTempMin3("");
            wInfo.setForecastTempMax3("");
            wInfo.setForecastCondition3(0);

            wInfo.setForecastWeek4("");
            wInfo.setForecastTempMin4("");
            wInfo.setForecastTempMax4("");
            wInfo.setForecastCondition4(0);           

            wInfo.setForecastWeek1(dateArray.get(3) + " " + weekArray[(weekIndex + 3) % 7]);            
            wInfo.setForecastWeek2(dateArray.get(4) + " " + weekArray[(weekIndex + 4) % 7]);           
            break;
            
        case 3:
            // Only the old forecast 4 survives into forecast 1, so slots 2 to 4 are all emptied.
            wInfo.setCurrentConditionImg(wInfo.getForecastCondition3());            
            wInfo.setCurrentTemp(wInfo.getForecastTempMin3());
            wInfo.setCurrentTempMin(wInfo.getForecastTempMin3());
            wInfo.setCurrentTempMax(wInfo.getForecastTempMax3());

            wInfo.setForecastTempMin1(wInfo.getForecastTempMin4());
            wInfo.setForecastTempMax1(wInfo.getForecastTempMax4());
            wInfo.setForecastCondition1(wInfo.getForecastCondition4());

            wInfo.setForecastWeek2("");
            wInfo.setForecastTempMin2("");
            wInfo.setForecastTempMax2("");
            wInfo.setForecastCondition2(0);

            wInfo.setForecastWeek3("");
            wInfo.setForecastTempMin3("");
            wInfo.setForecastTempMax3("");
            wInfo.setForecastCondition3(0);

            wInfo.setForecastWeek4("");
            wInfo.setForecastTempMin4("");
            wInfo.setForecastTempMax4("");
            wInfo.setForecastCondition4(0);           

            wInfo.setForecastWeek1(dateArray.get(4) + " " + weekArray[(weekIndex + 4) % 7]);
            break;
            
        case 4:
            // Every forecast slot is emptied and only the current slot keeps data; no label is set
            // here, since updateView writes labels only to forecast slots.
            wInfo.setCurrentConditionImg(wInfo.getForecastCondition4());
            wInfo.setCurrentTemp(wInfo.getForecastTempMin4());
            wInfo.setCurrentTempMin(wInfo.getForecastTempMin4());
            wInfo.setCurrentTempMax(wInfo.getForecastTempMax4());

            wInfo.setForecastWeek1("");
            wInfo.setForecastTempMin1("");
            wInfo.setForecastTempMax1("");
            wInfo.setForecastCondition1(0);

            wInfo.setForecastWeek2("");
            wInfo.setForecastTempMin2("");
            wInfo.setForecastTempMax2("");
            wInfo.setForecastCondition2(0);

            wInfo.setForecastWeek3("");            
            wInfo.setForecastTempMin3("");
            wInfo.setForecastTempMax3("");
            wInfo.setForecastCondition3(0);
           
            wInfo.setForecastWeek4("");
            wInfo.setForecastTempMin4("");
            wInfo.setForecastTempMax4("");
            wInfo.setForecastCondition4(0);
            break;
            
        case -1:
            // Negative shifts copy from the highest slot downward so that each source is read
            // before it is overwritten; the old forecast 4 values are dropped and the old current
            // min, max and condition move into forecast 1.
            wInfo.setForecastTempMin4(wInfo.getForecastTempMin3());
            wInfo.setForecastTempMax4(wInfo.getForecastTempMax3());
            wInfo.setForecastCondition4(wInfo.getForecastCondition3());
            
            wInfo.setForecastTempMin3(wInfo.getForecastTempMin2());
            wInfo.setForecastTempMax3(wInfo.getForecastTempMax2());
            wInfo.setForecastCondition3(wInfo.getForecastCondition2());
            
            wInfo.setForecastTempMin2(wInfo.getForecastTempMin1());
            wInfo.setForecastTempMax2(wInfo.getForecastTempMax1());
            wInfo.setForecastCondition2(wInfo.getForecastCondition1());
            
            wInfo.setForecastTempMin1(wInfo.getCurrentTempMin());
            wInfo.setForecastTempMax1(wInfo.getCurrentTempMax());
            wInfo.setForecastCondition1(wInfo.getCurrentConditionImg());
            
            // The current slot has no earlier data to take, so it is blanked, and forecast 1 gets
            // the label for day 0, the base day itself.
            wInfo.setCurrentTemp("");
            wInfo.setCurrentTempMin("");
            wInfo.setCurrentTempMax("");
            wInfo.setCurrentConditionImg(0);
            
            wInfo.setForecastWeek1(dateArray.get(0) + " " + weekArray[(weekIndex + 0) % 7]);
            wInfo.setForecastWeek2(dateArray.get(1) + " " + weekArray[(weekIndex + 1) % 7]);
            wInfo.setForecastWeek3(dateArray.get(2) + " " + weekArray[(weekIndex + 2) % 7]);
            wInfo.setForecastWeek4(dateArray.get(3) + " " + weekArray[(weekIndex + 3) % 7]);
            break;
            
        case -2:
            wInfo.setForecastTempMin4(wInfo.getForecastTempMin2());
            wInfo.setForecastTempMax4(wInfo.getForecastTempMax2());
            wInfo.setForecastCondition4(wInfo.getForecastCondition2());
            
            wInfo.setForecastTempMin3(wInfo.getForecastTempMin1());
            wInfo.setForecastTempMax3(wInfo.getForecastTempMax1());
            wInfo.setForecastCondition3(wInfo.getForecastCondition1());
            
            wInfo.setForecastTempMin2(wInfo.getCurrentTempMin());
            wInfo.setForecastTempMax2(wInfo.getCurrentTempMax());
            wInfo.setForecastCondition2(wInfo.getCurrentConditionImg());
            
            // Forecast 1 is blanked as well, because after a two-day push it would show the day
            // before the base day, for which no data exists.
            wInfo.setForecastTempMin1("");
            wInfo.setForecastTempMax1("");
            wInfo.setForecastCondition1(0);
            
            wInfo.setCurrentTemp("");
            wInfo.setCurrentTempMin("");
            wInfo.setCurrentTempMax("");
            wInfo.setCurrentConditionImg(0);
                                    
            // Label for day i goes to slot i + 2 here, so slot 1 stays blank and only dateArray
            // entries 0 to 2 are read.
            wInfo.setForecastWeek1("");
            wInfo.setForecastWeek2(dateArray.get(0) + " " + weekArray[(weekIndex + 0) % 7]);
            wInfo.setForecastWeek3(dateArray.get(1) + " " + weekArray[(weekIndex + 1) % 7]);
            wInfo.setForecastWeek4(dateArray.get(2) + " " + weekArray[(weekIndex + 2) % 7]);
            break;
            
        case -3:
            // The old forecast 1 moves to slot 4 and the old current to slot 3; everything closer
            // is emptied.
            wInfo.setForecastTempMin4(wInfo.getForecastTempMin1());
            wInfo.setForecastTempMax4(wInfo.getForecastTempMax1());
            wInfo.setForecastCondition4(wInfo.getForecastCondition1());           
            
            wInfo.setForecastTempMin3(wInfo.getCurrentTempMin());
            wInfo.setForecastTempMax3(wInfo.getCurrentTempMax());
            wInfo.setForecastCondition3(wInfo.getCurrentConditionImg());
            
            wInfo.setForecastTempMin2("");
            wInfo.setForecastTempMax2("");
            wInfo.setForecastCondition2(0);
            
            wInfo.setForecastTempMin1("");
            wInfo.setForecastTempMax1("");
            wInfo.setForecastCondition1(0);
            
            wInfo.setCurrentTemp("");
            wInfo.setCurrentTempMin("");
            wInfo.setCurrentTempMax("");
            wInfo.setCurrentConditionImg(0);
            
            wInfo.setForecastWeek1("");
            wInfo.setForecastWeek2("");
            wInfo.setForecastWeek3(dateArray.get(0) + " " + weekArray[(weekIndex + 0) % 7]);
            wInfo.setForecastWeek4(dateArray.get(1) + " " + weekArray[(weekIndex + 1) % 7]);
            break;
            
        case -4:
            // Only the old current data survives, in forecast 4, labelled with the base day via
            // dateArray.get(0).
            wInfo.setForecastTempMin4(wInfo.getCurrentTempMin());
            wInfo.setForecastTempMax4(wInfo.getCurrentTempMax());
            wInfo.setForecastCondition4(wInfo.getCurrentConditionImg());
                       
            wInfo.setForecastTempMin3("");
            wInfo.setForecastTempMax3("");
            wInfo.setForecastCondition3(0);
            
            wInfo.setForecastTempMin2("");
            wInfo.setForecastTempMax2("");
            wInfo.setForecastCondition2(0);
            
            wInfo.setForecastTempMin1("");
            wInfo.setForecastTempMax1("");
            wInfo.setForecastCondition1(0);
            
            wInfo.setCurrentTemp("");
            wInfo.setCurrentTempMin("");
            wInfo.setCurrentTempMax("");
            wInfo.setCurrentConditionImg(0);
            
            wInfo.setForecastWeek1("");
            wInfo.setForecastWeek2("");
            wInfo.setForecastWeek3("");
            wInfo.setForecastWeek4(dateArray.get(0) + " " + weekArray[(weekIndex + 0) % 7]);
            break;
            
        // Any shift outside -4 to 4 blanks the current temperature and the four labels, but leaves
        // current min and max, every condition and every forecast temperature as they were.
        default:
            wInfo.setCurrentTemp("");            
            wInfo.setForecastWeek1("");
            wInfo.setForecastWeek2("");
            wInfo.setForecastWeek3("");
            wInfo.setForecastWeek4("");
            break;
        }
    }
    
    /**
     * 根据数据库中的城市名称匹配字符串资源中城市名称并转为地址，根据地址找到实际应该显示的城市名称，国内天气预报.
     * @param context
     * @param Location
     * @param CityNameInDB
     * @return
     */
    public static String UsualLocationToCityName(Context context, String Location, String CityNameInDB){
    	// Both arrays are read from resources on every call and matched by index, so entry i of
    	// the ids array must describe the same city as entry i of the names array, and the names
    	// array needs at least as many entries as the ids array.
    	String[] mUsualCityNames = getChinaCitysArray(context);
    	String[] mUsualLocations = getChinaCityIdsArray(context);
        String curLocation = null;
        boolean locationExist = false;
        int index = 0;      
        if (Location != null) {
            
            try {
            	// URLDecoder turns "+" into a space and %XX sequences into UTF-8 characters; if
            	// decoding throws, curLocation stays null, no id can equal null, and the database
            	// name is returned as given.
            	curLocation = URLDecoder.decode(Location, "UTF-8");
        
            } catch (Exception ex) {
            	Log.e("zy", "decoding transferred error!");
            }     
            // A linear scan that stops at the first equal id, so with duplicate ids the lowest
            // index wins; index is used after the loop only when a match set locationExist.
            for (index = 0; index < mUsualLocations.length; index++) {
            	if (mUsualLocations[index].equals(curLocation)) {
            		locationExist = true;
            		break;
                }
            }
            if (locationExist) {
            	CityNameInDB = getChinaCityName(mUsualCityNames[index]);
            }
            // Without a match the stored name comes back unchanged, the same result as a null
            // Location.
            return CityNameInDB;
        } else {
        	return CityNameInDB;
        }             
    }
    
    /**
     * 获取字符串数组资源中 中国城市名称数组.
     * @param context 环境变量.
     * @return 城市名称数组.
     */
   public static String[] getChinaCitysArray(Context context) {
       return context.getResources().getStringArray(R.array.preset_city_info_China);
    }
   
   /**
    * 获取字符串数组资源中 中国城市编码数组.
    * @param context 环境变量.
    * @return 城市Id数组.
    */
   public static String[] getChinaCityIdsArray(Context context) {
       // The returned order must line up with getChinaCitysArray, because UsualLocationToCityName
       // uses one index for both arrays.
       return context.getResources().getStringArray(R.array.preset_city_info_China_id);
    }
    
   /**
    *  对于包含中文,英文名称的字符串，分离出简单的中文名称.
    * @param name 需要处理的字符串.
    * @return 处理过后的字符串.
    */
    public static String getChinaCityName(String name) {
        String simpleName;
        // Whenever a space exists it decides the cut, even when it comes after "||": "A||B C" has
        // its mark at 1 and its space at 4, so the result is "A||B", while "A||B" alone gives "A"
        // and "A B" gives "A". An empty string comes back empty, a leading space gives "", and a
        // null name throws NullPointerException.
        int mark = name.indexOf("||");
        int space = name.indexOf(" ");
        // 检查是否含有"||"标志.
        if (mark == -1) {
            // 不含"||"标志，检查分隔符.
            if (space == -1) {
                // 没有分隔符，整个字符串即为名称.
                simpleName = name;
            } else {
                // 有分隔符，那么取分隔符之前的字串为中文名.
                simpleName = name.substring(0, space);
            }
        } else {
            // 含有"||"标志.
            if (space == -1) {
                // 没有分隔符，那么取第一个标志前的为中文名.
                simpleName = name.substring(0, mark);
            } else {
                // 有分隔符，那么取分隔符之前的字串为中文名.
                simpleName = name.substring(0, space);
            }
        } 
        
        return simpleName;
    }
}
