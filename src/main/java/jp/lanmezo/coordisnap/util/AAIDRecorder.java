/*
 * Reports the device's advertising ID to a remote endpoint on a background thread, but only when
 * something has changed or a week has passed. Each record call builds a new task and executes it.
 * doInBackground gets the ID from Google Play services and checks it against the ID, user ID and
 * timestamp kept in a private SharedPreferences file. If a send is due, send issues a GET whose
 * query carries the new and previous ID, the user ID, the ad-tracking flag, the package name and
 * the debug flag. A 200 reply makes saveResult store the values that the next run's checks read
 * back.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AAIDRecorder extends AsyncTask<Void, Void, Void> {

    private static final String GMOM_AAID = "GMOM_AAID";
    private static final String GMOM_AAID_USER_ID = "GMOM_AAID_USER_ID";
    private static final String GMOM_AAID_RECORDED_AT = "GMOM_AAID_RECORDED_AT";

    /**
     * Time of the last successful send, shared by every instance in the process; 0 means it has
     * not yet been loaded from preferences or nothing was ever sent.
     */
    private static long recordedAt;

    private final Context context;
    private final String userId;
    private final boolean isDebug;

    public static void record(@NonNull Context context, boolean isDebug) {
        record(context, null, isDebug);
    }

    /**
     * A null userId is kept as an empty string, so this overload with null and the two-argument
     * overload compare alike in userIdHasChanged.
     */
    public static void record(@NonNull Context context, @Nullable String userId, boolean isDebug) {
        new AAIDRecorder(context, isDebug, userId).execute();
    }

    private AAIDRecorder(Context context, boolean isDebug, String userId) {
        this.context = context;
        this.userId = userId == null ? "" : userId;
        this.isDebug = isDebug;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);

            String id = info.getId();

            SharedPreferences prefs = context.getSharedPreferences("AAIDRecorder", 0);
            String oldId = prefs.getString(GMOM_AAID, "");

            // When the current ID equals the stored one, the previous ID put in the query is
            // blanked, so "old" is non-empty only when the ID has changed.
            if(id.equals(oldId)) {
                oldId = "";
            }

            // shouldSend is given the stored ID read again from preferences, not the oldId that
            // may have been blanked above.
            if(id.isEmpty() || !shouldSend(id, prefs, prefs.getString(GMOM_AAID, "")))
                return null;

            send(id, oldId, !info.isLimitAdTrackingEnabled(), prefs);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    private boolean shouldSend(String id, SharedPreferences prefs, String oldId) {
        // True on a first run with nothing stored, a changed ID, an expired timestamp or a
        // different user ID; for example, the same ID and user sent three days ago gives false.
        return oldId.isEmpty() || !id.equals(oldId) || hasExpired(prefs) || userIdHasChanged(prefs);
    }

    private boolean userIdHasChanged(SharedPreferences prefs) {
        return !prefs.getString(GMOM_AAID_USER_ID, "").equals(userId);
    }

    private void send(String id, String oldId, boolean enabled, SharedPreferences prefs) {
        HttpURLConnection con = null;
        try {
            con = prepareConnection(id, oldId, enabled);

            con.connect();

            // Only a 200 reply records the send; other codes and IOExceptions leave preferences as
            // they were, so the next call tries again.
            if (con.getResponseCode() == 200) {
                saveResult(id, prefs);
            }

        } catch (IOException ignored) {
        } finally {
            try {
                if(con != null) con.disconnect();
            } catch (Exception ignored) {}
        }
    }

    private void saveResult(String id, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GMOM_AAID, id);
        editor.putString(GMOM_AAID_USER_ID, userId);
        recordedAt = System.currentTimeMillis();
        editor.putLong(GMOM_AAID_RECORDED_AT, recordedAt);
        editor.apply();
    }

    private boolean hasExpired(SharedPreferences prefs) {

        recordedAt = recordedAt > 0 ? recordedAt : prefs.getLong(GMOM_AAID_RECORDED_AT, 0);
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week; a timestamp of 0 counts as expired.
        return recordedAt == 0 || System.currentTimeMillis() - recordedAt > 604800000;

    }

    private HttpURLConnection prepareConnection(String id, String oldId, boolean enabled) throws IOException {
        String enabledStr = enabled ? "true" : "false";
        String debugStr = isDebug ? "true" : "false";

        String query = String.format("id=%s&old=%s&userId=%s&enabled=%s&package=%s&debug=%s",
                urlEncode(id), urlEncode(oldId), urlEncode(userId), enabledStr, urlEncode(context.getPackageName()), debugStr);

        final URL url = new URL("https://tracker.example/record.html?" + query);

        return (HttpURLConnection) url.openConnection();
    }

    private String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
