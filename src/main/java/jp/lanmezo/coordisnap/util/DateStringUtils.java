/*
 * Turns a creation time in epoch seconds into a relative "ago" label for display, switching to an
 * absolute date and time once a week has passed. The label text comes from string resources, read
 * through a context that is captured when the class loads.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class DateStringUtils {
    private static final int MINUTE_SECONDS = 60;
    private static final int HOUR_SECONDS = 60*60;
    private static final int DAY_SECONDS = HOUR_SECONDS*24;
    private static final int WEEK_SECONDS = DAY_SECONDS*7;

    /**
     * Read once when the class is initialised, so the application context must already exist
     * before this class is first used.
     */
    private static final Context CTX = Application.getContext();

    public static String getTimeString(long createdAtSec) {
        // Zero or negative timestamps count as unset and give an empty label.
        if (createdAtSec < 1)
            return "";

        // 日時の変換
        DateTime created = new DateTime(createdAtSec*1000);

        // 経過時間を求める
        Duration d = new Duration(created, new DateTime());
        long diffSeconds = d.getStandardSeconds();

        // A future time (a negative difference) shows as zero seconds ago. Otherwise the first
        // bracket that fits wins: 90 seconds is under HOUR_SECONDS and shows as 1 minute, and
        // 604800 seconds or more prints the formatted date.
        String timeStr =
                (diffSeconds < 0) ? CTX.getString(R.string.seconds_ago, 0)
                        : (diffSeconds < MINUTE_SECONDS) ? CTX.getString(R.string.seconds_ago, d.getStandardSeconds())
                        : (diffSeconds < HOUR_SECONDS) ? CTX.getString(R.string.minutes_ago, d.getStandardMinutes())
                        : (diffSeconds < DAY_SECONDS) ? CTX.getString(R.string.hours_ago, d.getStandardHours())
                        : (diffSeconds < WEEK_SECONDS) ? CTX.getString(R.string.days_ago, d.getStandardDays())
                        : created.toString("yyyy/MM/dd HH:mm");
        return timeStr;
    }
}
