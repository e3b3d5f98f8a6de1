/*
 * Adds each object-creation time to a running total for its JsonObject class and to one overall
 * total, then logs the new time and both totals under the TIMER tag.
 */
package jp.lanmezo.coordisnap.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.coordisnap.model.data.JsonObject;

public class LogUtil {

	/**
	 * Static totals shared by every caller and never reset; the unit is whatever callers pass in.
	 */
	static final Map<Class, Long> records = new HashMap<Class, Long>();
	static long all;

	public static void logFor(JsonObject obj, long time) {
		Long record = records.get(obj.getClass());
		if (record == null) {
			record = 0l;
		}

		record += time;
		all += time;
		records.put(obj.getClass(), record);
		Log.d("TIMER", "Object creation time for " + obj.getClass() + " was " + time);
		Log.d("TIMER", "Total object creation time for " + obj.getClass() + " is " + record);
		Log.d("TIMER", "Total object creation time for ALL is " + all);
	}
}
