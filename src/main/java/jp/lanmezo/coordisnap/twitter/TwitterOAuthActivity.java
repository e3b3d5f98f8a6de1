/*
 * Runs Twitter sign-in through twitter4j OAuth. When no access token is stored, onCreate has a
 * background task fetch a request token and open its authorization URL in another app. When an
 * intent whose data starts with the callback URL arrives through onNewIntent, its oauth_verifier
 * is exchanged for an access token in a second background task, and successOAuth stores that token
 * and closes the activity. mRequestToken links the two steps and is carried across activity
 * recreation in the saved instance state.
 */
package jp.lanmezo.coordisnap.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.TwitterUtils;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterOAuthActivity extends AppCompatActivity {

    /**
     * Bundle key under which the pending request token is saved and restored.
     */
    private static final String REQUEST_TOKEN = "request_token";

    private Twitter mTwitter;
    /**
     * Set by startAuthorize's background task and needed later in onNewIntent to trade the
     * verifier for an access token; null until that request succeeds.
     */
    private RequestToken mRequestToken;
    /**
     * Assigned in onCreate only when no access token is stored; onNewIntent matches incoming data
     * against it with startsWith.
     */
    private String mCallbackURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());
        setContentView(R.layout.activity_twitter_oauth);
        ToolbarInitializeHelper.initialize(this, "Twitter");

        if (!TwitterUtils.hasAccessToken()) {
            mCallbackURL = "coordisnap://twitter";
            mTwitter = TwitterUtils.getTwitterInstance();

            // A recreated activity that saved a request token is already waiting for its callback,
            // so it does not fetch a new token that would replace the one the callback belongs to.
            if (savedInstanceState == null || savedInstanceState.getSerializable(REQUEST_TOKEN) == null) {
                startAuthorize();
            }
        } else {
            // Already authorized, so it reports success and closes without any network call.
            showToast(getString(R.string.twitter_auth_success));
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the request token lets the exchange in onNewIntent still work if the activity is
        // recreated while the user is in the browser.
        outState.putSerializable(REQUEST_TOKEN, mRequestToken);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the token comes back after the check in onCreate has
        // skipped startAuthorize.
        mRequestToken = (RequestToken) savedInstanceState.getSerializable(REQUEST_TOKEN);
    }

    /**
     * アプリ認証
     */
    private void startAuthorize() {
        // The network call runs in doInBackground, off the main thread; onPostExecute runs on the
        // main thread, where startActivity and toasts are made.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays null when the request fails, and onPostExecute then opens nothing and shows
                // a message.
                String authorizationURL = null;

                try {
                    // コールバックURLを指定してRequest Tokenを取得する
                    mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);

                    // 生成したRequest Tokenから、
                    // 「Twitterで認証」ボタンをタップした際に遷移するURLを取得する
                    authorizationURL = mRequestToken.getAuthorizationURL();

                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return authorizationURL;
            }

            @Override
            protected void onPostExecute(String url) {
                if (url != null) {
                    // Opens the authorization page in whatever app handles ACTION_VIEW for that
                    // URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    showToast(getString(R.string.twitter_auth_fail));
                }
            }
        }.execute();
    }

    /**
     * callback処理
     */
    @Override
    public void onNewIntent(Intent intent){
        if (intent != null && intent.getData() != null){
            if (intent.getData().toString().startsWith(mCallbackURL)) {
                String verifier = intent.getData().getQueryParameter("oauth_verifier");

                // A callback without an oauth_verifier closes the activity without storing
                // anything.
                if (verifier == null) {
                    finish();
                } else {
                    new AsyncTask<String, Void, AccessToken>() {
                        @Override
                        protected AccessToken doInBackground(String... params) {
                            AccessToken accessToken = null;

                            try {
                                // params[0] is the verifier passed to execute; it only matches the
                                // request token whose authorization URL the user opened.
                                accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
                            } catch (TwitterException e) {
                                e.printStackTrace();
                            }
                            return accessToken;
                        }

                        @Override
                        protected void onPostExecute(AccessToken accessToken) {
                            if (accessToken != null) {
                                showToast(getText(R.string.twitter_auth_success).toString());
                                successOAuth(accessToken);
                            } else {
                                // On failure the activity stays open and nothing is retried.
                                showToast(getText(R.string.twitter_auth_fail).toString());
                            }
                        }
                    }.execute(verifier);
                }
            }
        }
    }

    /**
     * Storing the token through TwitterUtils is what makes the hasAccessToken check in onCreate
     * pass on later launches.
     */
    private void successOAuth(AccessToken accessToken) {
        TwitterUtils.storeAccessToken(accessToken);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) button closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
