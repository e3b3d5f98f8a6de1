package jp.obralia.opencameraandroid.util.tracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.obralia.opencameraandroid.util.GLog;

/**
 * Sends the photo editor's analytics hits through Google Analytics. The tracking id is read from
 * the host app's manifest, {@code <meta-data android:name="jp.obralia.opencameraandroid.GA_TRACKING_ID"
 * android:value="UA-..."/>} inside {@code <application>}; without it hits are only written to the
 * debug log. Tracking never throws to the caller.
 */
public final class TrackUtils {

    public static final String META_DATA_TRACKING_ID = "jp.obralia.opencameraandroid.GA_TRACKING_ID";

    private static final String TAG = "TrackUtils";

    private static Tracker sTracker;
    private static boolean sTrackerResolved;

    private TrackUtils() {
    }

    /** Sends an event hit with the given category and action. */
    public static void GAEvent(Context context, String category, String action) {
        GLog.d(TAG, "event " + category + " / " + action);
        try {
            Tracker tracker = getTracker(context);
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .build());
            }
        } catch (Exception e) {
            GLog.exceptionDebuggable(e);
        }
    }

    /** Sends a screen view hit for the named screen. */
    public static void GAScreen(Context context, String screenName) {
        GLog.d(TAG, "screen " + screenName);
        try {
            Tracker tracker = getTracker(context);
            if (tracker != null) {
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
        } catch (Exception e) {
            GLog.exceptionDebuggable(e);
        }
    }

    private static synchronized Tracker getTracker(Context context) {
        if (!sTrackerResolved && context != null) {
            sTrackerResolved = true;
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            String trackingId = readTrackingId(app);
            if (trackingId != null && trackingId.length() > 0) {
                sTracker = GoogleAnalytics.getInstance(app).newTracker(trackingId);
            }
        }
        return sTracker;
    }

    private static String readTrackingId(Context app) {
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(META_DATA_TRACKING_ID);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
