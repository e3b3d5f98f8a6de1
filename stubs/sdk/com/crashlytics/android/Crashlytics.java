// Stand-in for Crashlytics (not served by any registry here): accepts the app's crash-report calls and reports nothing.
package com.crashlytics.android;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setString(String key, String value) {
    }

    public static void log(int priority, String tag, String msg) {
    }

    public static void logException(Throwable throwable) {
    }
}
