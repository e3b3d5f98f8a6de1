// Stand-in for Google Analytics for Android (not served by any registry here): accepts the app's calls and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
