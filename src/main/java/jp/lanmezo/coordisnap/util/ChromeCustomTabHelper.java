package jp.lanmezo.coordisnap.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.BundleCompat;

/**
 * Opens pages in a Chrome Custom Tab. The tab is requested with the Custom Tabs intent extras, so
 * no extra library is needed: a browser without Custom Tabs opens the page as a normal view
 * intent.
 */
public class ChromeCustomTabHelper {

    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    private ChromeCustomTabHelper() {
    }

    /**
     * Does nothing when no app can open the address.
     */
    public static void openUrl(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // A session extra, even without a session, is what asks the browser for a Custom Tab.
        Bundle extras = new Bundle();
        BundleCompat.putBinder(extras, EXTRA_SESSION, null);
        intent.putExtras(extras);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            GLog.e("ChromeCustomTabHelper", "no app for " + url, e);
        }
    }
}
