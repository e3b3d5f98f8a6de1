/*
 * Turns a creation time, given as Unix seconds or as a "yyyy-MM-dd HH:mm:ss" string, into a
 * localized label counting seconds, minutes, hours, days, weeks or months ago. Both getDaysAgo
 * overloads build Joda DateTimes for creation and now and hand them to getDifferenceString. That
 * method picks the unit by comparing the elapsed seconds against fixed thresholds and switches to
 * calendar month counting through differenceMonth past four weeks. Labels come from string
 * resources read through the application Context held in a static field.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DifferenceDateUtils {

    private static final int MINUTE_SECONDS = 60;
    private static final int HOUR_SECONDS = 60 * MINUTE_SECONDS;
    private static final int DAY_SECONDS = 24 * HOUR_SECONDS;
    private static final int WEEK_DAYS = 7;
    private static final int WEEK_SECONDS = WEEK_DAYS * DAY_SECONDS;
    /**
     * A "month" here is only a threshold of 4 weeks, 2,419,200 seconds; past it the label counts
     * calendar months instead.
     */
    private static final int MONTH_SECONDS = 4 * WEEK_SECONDS;

    /**
     * Read once at class load, so Application.getContext must already return a context when this
     * class is first used.
     */
    private static final Context CTX = Application.getContext();

    public static String getDaysAgo(long unixSecond) {
        String daysAgo = "";
        // Zero and negative timestamps give an empty string rather than a label.
        if (unixSecond < 1) {
            return daysAgo;
        }
        DateTime createTime = new DateTime(unixSecond * 1000L);
        DateTime currentTime = new DateTime();
        daysAgo = getDifferenceString(createTime, currentTime);
        return daysAgo;
    }

    public static String getDaysAgo(String createDate) {
        String result = "no date";

        Date date = stringToDate(createDate);
        // Text that fails to parse yields "no date".
        if (date == null) {
            return result;
        }

        try {
            DateTime createTime = new DateTime(date);
            DateTime currentTime = new DateTime(new Date());
            result = getDifferenceString(createTime, currentTime);
        } catch (ExceptionInInitializerError e) {
            GLog.e("getDaysAgo", "getDaysAgo", new Exception("throw ExceptionInInitializerError" + createDate));
        }

        return result;
    }

    private static String getDifferenceString(DateTime createTime, DateTime currentTime) {
        String result;
        Duration duration = new Duration(createTime, currentTime);
        long durationSec = duration.getStandardSeconds();
        // Each unit is truncated: 90 s gives 1 minute, 20 days gives 20 / 7 = 2 weeks. A creation
        // time after now gives 0 seconds. In the month branch, Math.max lifts a 0 to 1; e.g.
        // created March 1, now March 30 is 29 days, same month, so differenceMonth returns 0 and
        // the label says 1.
        if (durationSec < 0)
            result = CTX.getString(R.string.seconds_ago, 0);
        else if (durationSec < MINUTE_SECONDS)
            result = CTX.getString(R.string.seconds_ago, duration.getStandardSeconds());
        else if (durationSec < HOUR_SECONDS)
            result = CTX.getString(R.string.minutes_ago, duration.getStandardMinutes());
        else if (durationSec < DAY_SECONDS)
            result = CTX.getString(R.string.hours_ago, duration.getStandardHours());
        else if (durationSec < WEEK_SECONDS)
            result = CTX.getString(R.string.days_ago, duration.getStandardDays());
        else if (durationSec < MONTH_SECONDS)
            result = CTX.getString(R.string.weeks_ago, duration.getStandardDays() / WEEK_DAYS);
        else
            result = CTX.getString(R.string.months_ago, Math.max(1, differenceMonth(currentTime.toDate(), createTime.toDate())));

        return result;
    }

    private static Date stringToDate(String dateString) {
        Date date = null;
        // Parsed in the default time zone; SimpleDateFormat is lenient by default, so out-of-range
        // fields roll over instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    /**
     * Returns calendar months from date2's month to date1's month, ignoring day and time: both are
     * moved to the first of their month at midnight, then cal1 steps one month at a time toward
     * cal2. E.g. date1 in March, date2 in January gives 2; the same month gives 0; date1 in
     * January, date2 in March gives -2.
     */
    public static int differenceMonth(Date date1, Date date2) {
        int ret;

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        cal1.set(Calendar.DATE, 1);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.set(Calendar.DATE, 1);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        if (cal1.before(cal2)) {
            ret = 0;
            while (cal1.before(cal2)) {
                cal1.add(Calendar.MONTH, +1);
                ret--;
            }
        } else {
            // Starting at -1 cancels the extra step that carries cal1 past cal2 and ends the loop.
            ret = -1;
            while (!cal1.before(cal2)) {
                cal1.add(Calendar.MONTH, -1);
                ret++;
            }
        }
        return ret;
    }
}
