/*
 * Posts to Twitter through twitter4j, using the user's OAuth access token kept in the
 * "twitter_access_token" SharedPreferences file. getTwitterInstance builds a client and attaches
 * the stored token when both parts are present, and the store, load and remove methods manage that
 * pair. tweet runs updateStatus on an AsyncTask background thread, and a failed post deletes the
 * stored token, so the next client has no user token. All preference access goes through a context
 * captured once at class load.
 */
package jp.lanmezo.coordisnap.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.apsalar.sdk.Apsalar;

import java.io.File;
import java.io.InputStream;

import jp.lanmezo.coordisnap.Application;

import org.apache.commons.lang3.StringUtils;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {

    private static final String PREF_NAME = "twitter_access_token";
    private static final String TOKEN = "token";
    private static final String TOKEN_SECRET = "token_secret";
    /**
     * Read when the class is initialized, so Application.getContext() must already return a
     * context before any method here is first used.
     */
    private static final Context CTX = Application.getContext();

    public static Twitter getTwitterInstance() {
        TwitterFactory factory = new TwitterFactory();
        Twitter twitter = factory.getInstance();
        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

        // アクセストークンを保存しているかを確認して
        if (hasAccessToken()) {
            // 保存されていたらセットする
            twitter.setOAuthAccessToken(loadAccessToken());
        }
        return twitter;
    }

    public static boolean hasAccessToken() {
        return loadAccessToken() != null;
    }

    public static AccessToken loadAccessToken() {
        SharedPreferences preferences = CTX.getSharedPreferences(PREF_NAME, 0);
        String token = preferences.getString(TOKEN, null);
        String tokenSecret = preferences.getString(TOKEN_SECRET, null);
        // A token without its secret, or the reverse, counts as no token at all.
        if (token != null && tokenSecret != null) {
            return new AccessToken(token, tokenSecret);
        } else {
            return null;
        }
    }

    public static void removeAccessToken() {
        SharedPreferences preferences = CTX.getSharedPreferences(PREF_NAME, 0);
        // Two separate synchronous commits; the return values are ignored.
        preferences.edit().remove(TOKEN).commit();
        preferences.edit().remove(TOKEN_SECRET).commit();
    }

    public static void storeAccessToken(AccessToken accessToken) {
        SharedPreferences preferences = CTX.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TOKEN, accessToken.getToken());
        editor.putString(TOKEN_SECRET, accessToken.getTokenSecret());
        editor.commit();
    }

    /**
     * ツイートする.
     *
     * @param tweetText tweet text
     */
    public static void tweet(String tweetText, String path, final InputStream stream) {
        // Twitter#updateStatusは同期メソッドなので非同期で実行
        AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    Twitter mTwitter = TwitterUtils.getTwitterInstance();
                    // ツイートする
                    mTwitter.updateStatus(prepareStatus(params[0], params[1], stream));
                    return true;
                } catch (TwitterException e) {
                    GLog.e("twitter share fail.", "twitter share fail.", e);
                    // Any TwitterException clears the stored token, and onPostExecute clears it
                    // again on the main thread.
                    removeAccessToken();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ret) {
                // Runs on the UI thread. The Apsalar event is sent only when posting succeeded.
                if (ret) {
                    // Runs on the UI thread, and the Apsalar event is sent only after a successful
                    // post.
                    Apsalar.event("SNS投稿");
                } else {
                    removeAccessToken();
                }
            }
        };
        // tweetText and path arrive as params[0] and params[1]; the stream is captured directly by
        // the task.
        task.execute(tweetText, path);
    }

    /**
     * A stream takes precedence over a file path, and the stream is uploaded under the name
     * "CoordiSnap". With neither a stream nor a path, the status is text only.
     */
    private static StatusUpdate prepareStatus(String tweetText, String path, InputStream stream) {
        StatusUpdate status = new StatusUpdate(tweetText);
        if (stream != null) {
            status.media("CoordiSnap", stream);
        } else if (stream == null && StringUtils.isNotEmpty(path)) {
            status.media(new File(path));
        }
        return status;
    }
}
