/*
 * Shows one URL inside a WebView, with a title taken from the launching intent. It sends a custom
 * market header on the first load and shows an indeterminate progress spinner while pages load.
 * The back key moves back through the page history before it closes the screen.
 */
package jp.lanmezo.coordisnap.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.util.WebViewUserAgent;

public class WebViewActivity extends StandardFragmentBaseActivity {

	public static final String TITLE_KEY = "title";
	public static final String URL_KEY = "url";

	private WebView webView;

	/**
	 * Start web view activity
	 *
	 * @param url
	 * @param title
	 * @param caller
	 */
	public static void startWebViewActivity(String url, String title,
			Activity caller,int requestCode) {
		// Title and url travel as string extras under TITLE_KEY and URL_KEY, and onCreate reads
		// them from there.
		Bundle bundle = new Bundle();
		bundle.putString(TITLE_KEY, title);
		bundle.putString(URL_KEY, url);
		Intent i = new Intent(caller, WebViewActivity.class);
		i.putExtras(bundle);
		caller.startActivityForResult(i, requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before any content is added, so this call has to stay
		// ahead of setContentView.
		this.ensureProgressBar();
		setContentView(R.layout.web_view);

		String title = null;
		String url = null;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			title = extras.getString(TITLE_KEY);
			url = extras.getString(URL_KEY);
		}

		// A missing bundle or either missing extra makes onCreate throw, so every launch must go
		// through startWebViewActivity or supply both keys.
		if (title == null || url == null) {
			throw new IllegalArgumentException(
					"Please set activity title and url.");
		}

		this.getActionBar().setTitle(title);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		// WebView
		webView = (WebView) this.findViewById(R.id.webview);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.getSettings().setUserAgentString(
				WebViewUserAgent.getDefaultUserAgentString(getBaseContext()));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps link navigation inside this WebView, so followed links
				// also trigger the progress callbacks below.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				WebViewActivity.this.showProgress(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				WebViewActivity.this.showProgress(false);
			}
		});
		
		// Add header
		final Map<String, String> extraHeaders = new HashMap<String, String>();
		// The header is passed only with this initial loadUrl request.
		extraHeaders.put("X-MARKET", Application.market);
		webView.loadUrl(url, extraHeaders);
	}

	private void ensureProgressBar() {
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	private void showProgress(boolean isShow) {
		this.setProgressBarIndeterminateVisibility(isShow);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the WebView has history, one back press moves one page back; otherwise the default
		// handling closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
