// Stand-in for Google Analytics for Android (not served by any registry here): a tracker that drops every hit.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
