/*
 * Sends Google Analytics screen views and events through one lazily created tracker. The event
 * overloads fill in defaults (category USER_, value 1) and all end in the four-argument sendEvent.
 * The screen-name variants use the calling class's simple name as the action. Exceptions while
 * sending are caught and logged as warnings.
 */
package jp.lanmezo.coordisnap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.lanmezo.coordisnap.Application;

import org.apache.commons.lang3.StringUtils;

public class GAHelper {

    /**
     * Created on first use by getAppTracker and reused afterwards.
     */
    private static Tracker appTracker;

    // data sent about User action
    public static final String USER_INITIATED = "USER_";

    /**
     * The screen name is set on the shared tracker, so later hits carry it until another screen
     * name replaces it.
     */
    public static void sendView(final String view) {
        try {
            final Tracker t = getAppTracker();
            t.setScreenName(view);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        catch (Exception e) {
            GLog.w("", "Google Analytics Error", e);
        }
    }

    private static Tracker getAppTracker() {
        if (appTracker == null) {
            final Context context = Application.getContext();
            GoogleAnalytics mGa = GoogleAnalytics.getInstance(context);
            // Queued hits are dispatched every 30 seconds.
            mGa.setLocalDispatchPeriod(30);
            appTracker = mGa.newTracker("UA-00000000-0");
        }
        return appTracker;
    }

    public static void sendDeepLinkEvent(String action, String event) {
        sendEvent("DeepLink", action, event);
    }

    /**
     * A null activity sends nothing. Otherwise the category is USER_ and the action is the
     * activity's simple class name.
     */
    public static void sendScreenNameAndEvent(final Activity activity, final String event) {
        if (activity != null) {
            sendEvent(activity.getClass().getSimpleName(), event);
        }
    }

    public static void sendScreenNameAndEvent(final Fragment fragment, final String event) {
        if (fragment != null) {
            sendEvent(fragment.getClass().getSimpleName(), event);
        }
    }

    public static void sendEvent(final String action, final String event) {
        sendEvent(USER_INITIATED, action, event);
    }

    public static void sendEvent(final String category, final String action, final String event) {
        sendEvent(category, action, event, 1);
    }

    /**
     * Each event is also logged at info level, but GLog drops that level, so nothing is printed.
     */
    public static void sendEvent (final String category, final String action, final String event, final long value) {
        try {
            GLog.i("GCM", "category:" + category + ", action:" + action + ", event:" + event);
            final Tracker t = getAppTracker();
            t.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(event)
                            .setValue(value)
                            .build()
            );
        }
        catch (Exception e) {
            GLog.w("", "Google Analytics Error", e);
        }
    }

    /**
     * Only ACTION_VIEW intents are examined. A non-empty url query parameter on the intent's data
     * becomes the label of an open_link event, so data ending in ?url=x sends label x.
     */
    public static void sendUrlInDescriptionToGA(Intent intent, String eventAction) {

        if(TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)){

            String uri = intent.getData().toString();

            if(!StringUtils.isEmpty(uri)){
                Uri myUri = Uri.parse(uri);
                String url = myUri.getQueryParameter("url");
                if(!StringUtils.isEmpty(url)) {
                    GAHelper.sendEvent("open_link", eventAction, url);
                }
            }
        }
    }
}
