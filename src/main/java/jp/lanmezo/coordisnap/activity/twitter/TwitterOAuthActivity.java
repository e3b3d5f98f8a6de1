package jp.lanmezo.coordisnap.activity.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.activity.StandardFragmentBaseActivity;
import jp.lanmezo.coordisnap.util.TwitterUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterOAuthActivity extends StandardFragmentBaseActivity {

	/**
	 * Bundle key for the serialized request token kept across recreation.
	 */
	private static final String REQUEST_TOKEN = "request_token";
	private String mCallbackURL;
	private Twitter mTwitter;
	private RequestToken mRequestToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_oauth);

		// Action bar
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		if (!TwitterUtils.hasAccessToken()) {
			mCallbackURL = "coordisnap://twitter";
			mTwitter = TwitterUtils.getTwitterInstance();
			// Authorization starts only when no request token was saved, so a recreated activity
			// keeps the token already sent for authorization instead of fetching another.
			if (savedInstanceState == null || savedInstanceState.getSerializable(REQUEST_TOKEN) == null) {
				startAuthorize();
			}
		} else {
			showToast(this.getString(R.string.twitter_auth_success));
			this.finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(REQUEST_TOKEN, mRequestToken);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so it restores the token that onCreate chose not to replace.
		mRequestToken = (RequestToken) savedInstanceState.getSerializable(REQUEST_TOKEN);
	}

	private void startAuthorize() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String url = null;
				try {
					// Written on the worker thread and read later by the access-token task in
					// onNewIntent.
					mRequestToken = mTwitter.getOAuthRequestToken(mCallbackURL);
					url = mRequestToken.getAuthorizationURL();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return url;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void onPostExecute(String url) {
				// A null URL means the request-token call threw; the failure toast is shown and
				// the activity stays open.
				if (url != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					TwitterOAuthActivity.this.startActivity(i);
				} else {
					showToast(getText(R.string.twitter_auth_fail).toString());
				}
			}
		};
		task.execute();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only intents whose data starts with the callback URL are handled; any other intent is
		// ignored.
		if (intent != null && intent.getData() != null && intent.getData().toString().startsWith(mCallbackURL)) {
			String verifier = intent.getData().getQueryParameter("oauth_verifier");
			// A callback without an oauth_verifier parameter closes the activity without a toast.
			if (verifier == null) {
				this.finish();
			} else {
				AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
					@Override
					protected AccessToken doInBackground(String... params) {
						AccessToken accessToken = null;
						try {
							// params[0] is the verifier passed to execute; it is paired with the
							// request token from startAuthorize.
							accessToken = mTwitter.getOAuthAccessToken(mRequestToken, params[0]);
						} catch (TwitterException e) {
							e.printStackTrace();
						}
						return accessToken;
					}

					@Override
					protected void onPostExecute(AccessToken accessToken) {
						// A null token means the exchange threw; after the failure toast the
						// activity remains open.
						if (accessToken != null) {
							showToast(getText(R.string.twitter_auth_success).toString());
							successOAuth(accessToken);
						} else {
							showToast(getText(R.string.twitter_auth_fail).toString());
						}
					}
				};
				task.execute(verifier);
			}
		}
	}

	private void successOAuth(AccessToken accessToken) {
		TwitterUtils.storeAccessToken(accessToken);
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
