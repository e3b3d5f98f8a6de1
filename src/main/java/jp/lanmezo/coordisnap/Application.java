package jp.lanmezo.coordisnap;

import android.content.Context;

import jp.lanmezo.coordisnap.model.PropertiesInfo;
import jp.lanmezo.coordisnap.util.UUIDManager;

/**
 * The app's Application: keeps the context for the classes that have none, and the build's market;
 * fetches the master data at start.
 */
public class Application extends android.app.Application {

    /** Build flavour sent as X-MARKET: "play", "amazon", "baidu" or "rakuten". */
    public static String market = "play";

    /** Set by HomeActivity while it is resumed. */
    public static boolean isInForeground = false;

    /** False on tablets (smallest width 600dp or more). */
    public static boolean isSmartPhone = true;

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        UUIDManager.initialize(context);
        isSmartPhone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        PropertiesInfo.fetchAndUpdate();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isBuiltForPlay() {
        return "play".equals(market);
    }

    public static boolean isBuiltForAmazon() {
        return "amazon".equals(market);
    }

    public static boolean isBuiltForBaidu() {
        return "baidu".equals(market);
    }

    public static boolean isBuiltForRakuten() {
        return "rakuten".equals(market);
    }
}
