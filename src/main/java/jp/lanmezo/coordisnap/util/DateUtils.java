/*
 * Formats and parses dates for display and for API requests, using the default locale and time
 * zone. The long date style comes from the app-wide context.
 */
package jp.lanmezo.coordisnap.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.lanmezo.coordisnap.Application;

public class DateUtils {

    private static final String FORMAT_MMDD = "MMdd";

    public static String getDateStringMMDD() {
        return getFormatDate(FORMAT_MMDD);
    }

    private static String getFormatDate(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

    public static String getDateString(final Date date) {
        return DateFormat.getLongDateFormat(Application.getContext()).format(date);
    }

    /**
     * Zero or negative timestamps give hour 0. Otherwise the milliseconds are read in the device
     * time zone, so an instant at 15:30 local time returns 15.
     */
    public static int getHour(long timeStamp) {
        if (timeStamp < 1)
            return 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeStamp));
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Text that fails to parse yields the current time rather than null, so getDate shows today
     * for unparseable input.
     */
    public static Date convertToDate(String date){
        Date result = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
            result = sdf.parse(date);
        } catch (ParseException e) {
            result = Calendar.getInstance().getTime();
        }
        return result;
    }

    public static String getDate(String date){
        return getDateString(convertToDate(date));
    }

    /**
     * Each part is zero-padded as given, with no range checks, so year 5, month 3, day 7 gives
     * 0005-03-07. A 0-based Calendar month would need 1 added first.
     */
    public static String getSendAPIDateString(int year, int month, int day) {
        return String.format("%04d-%02d-%02d", year, month, day);
    }
}
