package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * User agent for the app's web views.
 */
public class WebViewUserAgent {

    private WebViewUserAgent() {
    }

    /**
     * The platform's default web view user agent, without creating a WebView. Falls back to the
     * system's http.agent when the web view provider cannot be reached.
     */
    public static String getDefaultUserAgentString(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            GLog.w("WebViewUserAgent", "default user agent unavailable", e);
            String agent = System.getProperty("http.agent");
            return agent != null ? agent : "";
        }
    }
}
