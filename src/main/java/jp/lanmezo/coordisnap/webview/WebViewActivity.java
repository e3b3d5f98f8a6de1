/*
 * Shows a web page in an in-app WebView under a toolbar that slides away as the page scrolls. The
 * static startActivity methods pack the URL and title into the intent, and onCreate reads them
 * back, falling back to a url query parameter on the intent data. For pages on the app's own
 * domain, putExtraHeaders rewrites pageUrl to a login relay page and adds token and market
 * headers; it must run before loadUrl. The WebViewClient routes non-http links to other apps, and
 * the JsObj bridge lets page scripts open native screens. Scroll callbacks set scrollEnable, which
 * decides when moveToolbar animates the toolbar and WebView together.
 */
package jp.lanmezo.coordisnap.webview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.community.CommunityDetailActivity;
import jp.lanmezo.coordisnap.detail.CoordinateDetailActivity;
import jp.lanmezo.coordisnap.featured_item.ShopFeaturedItemActivity;
import jp.lanmezo.coordisnap.home.HomeActivity;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.search.SearchCoordinateActivity;
import jp.lanmezo.coordisnap.user.UserActivity;
import jp.lanmezo.coordisnap.util.ChromeCustomTabHelper;
import jp.lanmezo.coordisnap.util.GAHelper;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.ShareActionUtils;
import jp.lanmezo.coordisnap.util.WebViewUserAgent;
import jp.lanmezo.coordisnap.view.ScreenHelper;
import jp.lanmezo.coordisnap.view.ToolbarInitializeHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import static org.apache.commons.lang3.StringUtils.isEmpty;

public class WebViewActivity extends AppCompatActivity implements ObservableScrollViewCallbacks {

    /**
     * Set by onScrollChanged and read by onUpOrCancelMotionEvent; it is true only once the page
     * has scrolled farther than the toolbar is tall.
     */
    private boolean scrollEnable;
    private FrameLayout mainFrame;
    private RelativeLayout toolbarLayout;
    private Toolbar toolbar;
    private ObservableWebView webView;
    private ProgressBar pbWebView;
    private String title;
    private String pageUrl;
    /**
     * When true, onPageFinished replaces the toolbar title with the loaded page's title even if a
     * title was passed in.
     */
    private boolean dynamicTitle;
    /**
     * Filled by putExtraHeaders only for the app's own domain; otherwise it stays empty and
     * loadUrl sends no extra headers.
     */
    private final Map<String, String> extraHeaders = new HashMap<>();

    public static final String TITLE_KEY = "title";
    public static final String URL_KEY = "url";
    public static final String DYNAMIC_TITLE_KEY = "dynamic_title";

    /**
     * WebViewActivity起動メソッド
     *
     * @param caller 呼び出し元のActivity
     * @param url 初期表示URL
     * @param title Activityのタイトル
     */
    public static void startActivity(@NonNull Activity caller, @NonNull String url, @NonNull String title) {
        startActivity(caller, url, title, false);
    }

    /**
     * WebViewActivity起動メソッド
     *
     * @param caller 呼び出し元のActivity
     * @param url 初期表示URL
     * @param title Activityのタイトル
     * @param isDynamicTitle ページ取得後にHTMLのtitleタグから動的にタイトルを取得するフラグ
     */
    public static void startActivity(@NonNull Activity caller, @NonNull String url, @NonNull String title, boolean isDynamicTitle) {
        // Links with the ad server prefix never reach this activity: they open in a Chrome custom
        // tab, and no intent is built.
        if (isAtownLink(url)) {
            ChromeCustomTabHelper.openUrl(caller, url);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(TITLE_KEY, title);
        bundle.putString(URL_KEY, url);
        bundle.putBoolean(DYNAMIC_TITLE_KEY, isDynamicTitle);

        Intent intent = new Intent(caller, WebViewActivity.class);
        intent.putExtras(bundle);

        caller.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.sendView(getClass().getSimpleName());

        setContentView(R.layout.web_view);

        mainFrame = (FrameLayout) findViewById(R.id.content);
        pbWebView = (ProgressBar) findViewById(R.id.webviewProgress);

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            title = bundle.getString(TITLE_KEY);
            pageUrl = bundle.getString(URL_KEY);
            dynamicTitle = bundle.getBoolean(DYNAMIC_TITLE_KEY, false);
        }

        if (isEmpty(pageUrl)) {
            final Uri uri = intent.getData();
            if (uri != null) {
                // アプリの外部からアクセスされた場合、IntentのData項目に対象のURLが入っている
                pageUrl = uri.getQueryParameter("url");
            }
        }

        // With no URL from either source there is nothing to show, so the activity closes before
        // any view setup.
        if (isEmpty(pageUrl)) {
            finish();
            return;
        }

        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);
        toolbar = getToolbar(title);

        webView = (ObservableWebView) findViewById(R.id.webview);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // The extra 8dp top margin also matters in moveToolbar, which subtracts topMargin when it
        // resizes the WebView.
        layoutParams.topMargin += ScreenHelper.dpToPx(this, 8);
        webView.requestFocus(View.FOCUS_DOWN);
        webView.getSettings().setUserAgentString(WebViewUserAgent.getDefaultUserAgentString(this));

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar stays visible for any value below 100 and is hidden once the page
                // reports 100.
                if (progress < 100) {
                    pbWebView.setVisibility(View.VISIBLE);
                }

                pbWebView.setProgress(progress);

                if (progress == 100) {
                    pbWebView.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isHttp = false;
                // The ad prefix is checked before the generic http test, because ad URLs start
                // with http: and would otherwise load inside the WebView.
                if (isAtownLink(url)) {
                    ChromeCustomTabHelper.openUrl(WebViewActivity.this, url);
                } else if (url.startsWith("market:") || url.startsWith("https://play.google.com")) {
                    openDefaultApp(url);
                } else if (url.startsWith("line:") || url.matches("^https?://line\\.me/.+")) {
                    openDefaultApp(url);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    isHttp = true;
                } else {
                    openDefaultApp(url);
                }

                // Returning false lets the WebView load plain http(s) itself; true means the link
                // was handed off, or dropped, and the WebView does nothing more.
                return isHttp ? false : true;
            }

            private void openDefaultApp(String url) {
                Intent intent;
                try {
                    // URI_INTENT_SCHEME lets intent: URIs become full intents; if parsing fails,
                    // the raw string is opened as a plain ACTION_VIEW.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }

                // ページからのリンクはブラウザから開けるアプリのみを対象にする
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component, and the selector where the API has it, together with the
                // BROWSABLE category, limits the target to activities that accept browser links.
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // 対応するアプリがない場合は何もしない
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (savedInstanceState != null) {
                    return;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // An empty title covers both a missing extra and a launch from intent data, where
                // no title is given.
                if (isEmpty(title)|| dynamicTitle) {
                    // ページのtitleをタイトルとして表示する
                    toolbar.setTitle(view.getTitle());
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // A dialog cannot be shown for a finishing activity, so no dialog is built then.
                if (isFinishing()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
                builder.setMessage(R.string.err_ssl_page_notification);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and the back key cancel the handler, so the page with
                        // the certificate error is never loaded.
                        handler.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }

                        return false;
                    }
                });

                // The dialog is made non-cancelable so the only ways out are OK and the back-key
                // listener above, and each of them cancels the handler.
                builder.setCancelable(false);
                builder.create().show();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the compatibility mode lets the WebView load some insecure content on
            // secure pages instead of blocking all of it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Page scripts reach the JsObj methods through a global named coordisnap; each call passes
        // only strings, which the methods check before use.
        webView.addJavascriptInterface(new JsObj(), "coordisnap");

        webView.setScrollViewCallbacks(this);

        // Must come before loadUrl, because it can swap pageUrl for the login relay URL and fill
        // the headers that go with it.
        putExtraHeaders();
        GLog.e("extraheader", extraHeaders.keySet().toString());

        // 復元時はonRestoreInstanceStateでWebViewの状態を戻すため読み込まない
        if (savedInstanceState == null) {
            // On a restore this call is skipped, since the WebView state comes back in
            // onRestoreInstanceState.
            webView.loadUrl(pageUrl, extraHeaders);
        }
    }

    private static boolean isAtownLink(String url) {
        // Null or empty gives false; otherwise this is a plain prefix test on the exact ad server
        // path.
        return isEmpty(url) ? false : url.startsWith("http://ad.atown.jp/adserver");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onRestoreInstanceState and with the savedInstanceState check
        // before loadUrl in onCreate.
        webView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * Toolbarを設定し取得するメソッド
     *
     * @param titleText タイトルテキスト
     */
    @Nullable
    private Toolbar getToolbar(String titleText) {
        Toolbar toolbar = ToolbarInitializeHelper.initialize(this, titleText);
        // When the helper gives no toolbar, the share menu is not set up and null is returned to
        // onCreate.
        if (toolbar == null) {
            return null;
        }
        toolbar.inflateMenu(R.menu.toolbar_share);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each menu action uses the URL the WebView is showing now, not the starting
                // pageUrl, so it reflects in-page navigation.
                if (webView == null) {
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.share_page:
                        ShareActionUtils.openAnyApplications(getActivity(), webView.getUrl());
                        return true;
                    case R.id.share_by_browser:
                        ShareActionUtils.openBrowser(getActivity(), webView.getUrl());
                        return true;
                    case R.id.copy_url:
                        ShareActionUtils.copyUrlToClipBoard(getActivity(), webView.getUrl());
                        return true;
                    default:
                        return false;
                }
            }
        });
        return toolbar;
    }

    /**
     * COORDI-SNAP URLの場合ヘッダーを追加するメソッド
     */
    private void putExtraHeaders() {
        try {
            URL url = new URL(pageUrl);
            // Hosts outside the app's domain return here, leaving pageUrl and the headers
            // untouched.
            if (!url.getHost().endsWith(Constants.DOMAIN)) {
                return;
            }

            // アプリ用ログインページを経由して元のURLへ遷移させる
            pageUrl = Constants.PAGE_URL + "/mode/account/login-from-app/?forwardUri=" + Uri.encode(pageUrl);

            extraHeaders.put("X-TOKEN", LoginUser.getToken());
            extraHeaders.put("X-MARKET", Application.market);
        } catch (Exception e) {
            GLog.e("WebViewActivity", e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks through the WebView's history first, and closes the activity only when no
        // earlier page is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gives the anonymous listeners and JsObj a way to pass this activity, since this means the
     * inner object there.
     */
    private WebViewActivity getActivity() {
        return this;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // For example, with a 56px toolbar, scrollY 57 enables hiding and scrollY 40 does not.
        scrollEnable = toolbarLayout.getHeight() < scrollY;
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Hiding needs both an UP state and a scroll past the toolbar's height; showing needs only
        // a DOWN state, at any scroll position.
        if (scrollState == ScrollState.UP && scrollEnable) {
            if (toolbarIsShown()) {
                hideToolbar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (toolbarIsHidden()) {
                showToolbar();
            }
        }
    }

    private boolean toolbarIsShown() {
        return toolbarLayout.getTranslationY() == 0.0f;
    }

    private boolean toolbarIsHidden() {
        // Hidden means moved up by exactly its own height, which is the value hideToolbar animates
        // to.
        return toolbarLayout.getTranslationY() == -toolbarLayout.getHeight();
    }

    private void showToolbar() {
        moveToolbar(.0f);
    }

    private void hideToolbar() {
        moveToolbar(-toolbarLayout.getHeight());
    }

    private void moveToolbar(float toTranslationY) {
        // When the toolbar is already at the target no animator is made, so repeated gestures do
        // not restart the animation.
        if (toolbarLayout.getTranslationY() != toTranslationY) {
            ValueAnimator animator = ValueAnimator.ofFloat(toolbarLayout.getTranslationY(), toTranslationY).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (float) animation.getAnimatedValue();
                    toolbarLayout.setTranslationY(translationY);
                    // The WebView moves by the same offset as the toolbar, so the page stays
                    // directly under it.
                    webView.setTranslationY(translationY);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                    // The height grows by the amount shifted up. For example, with a 56px toolbar,
                    // a 1000px frame and a 20px margin, fully hidden gives 56 + 1000 - 20 =
                    // 1036px, so the WebView still fills to the frame's bottom.
                    layoutParams.height = (int) -translationY + mainFrame.getHeight() - layoutParams.topMargin;
                    webView.requestLayout();
                }
            });
            animator.start();
        }
    }

    class JsObj {

        @JavascriptInterface
        public void search(String text) {
            // Null or empty text is ignored, so no search screen opens.
            if (!StringUtils.isNotEmpty(text)) {
                return;
            }

            SearchOption option = new SearchOption();
            option.setText(text);
            SearchCoordinateActivity.startActivity(getActivity(), option);
        }

        @JavascriptInterface
        public void shop(String query) {
            if (isEmpty(query)) {
                return;
            }

            Uri uri = Uri.parse("query://?" + query);
            SearchOption option = SearchOption.createShopFormUri(uri);
            ShopFeaturedItemActivity.startActivity(getActivity(), getString(R.string.search_item_title), "search", option);
        }

        @JavascriptInterface
        public void search(String text, String query) {
            // It goes on if either argument has content; an empty query gives a URI with no
            // parameters, and the text alone drives the search.
            if (isEmpty(text) && isEmpty(query)) {
                return;
            }

            Uri uri = Uri.parse("query://?" + query);
            SearchOption searchOption = SearchOption.createSearchCoordinateFormUri(uri);
            searchOption.setText(text);

            SearchCoordinateActivity.startActivity(getActivity(), searchOption);
        }

        @JavascriptInterface
        public void profile(String userId) {
            // Values that are not numbers are ignored, so a bad id from a page opens no user
            // screen.
            if (!NumberUtils.isNumber(userId)) {
                return;
            }
            UserActivity.startActivity(getActivity(), Integer.parseInt(userId));
        }

        @JavascriptInterface
        public void detail(String coordinateId) {
            // Parsed as a long, unlike the int ids used for users and threads.
            if (!NumberUtils.isNumber(coordinateId)) {
                return;
            }
            CoordinateDetailActivity.startActivity(getActivity(), Long.parseLong(coordinateId));
        }

        @JavascriptInterface
        public void bbsThread(String bbsThreadId) {
            if (!NumberUtils.isNumber(bbsThreadId)) {
                return;
            }

            CommunityDetailActivity.startActivity(getActivity(), Integer.parseInt(bbsThreadId));
        }

        @JavascriptInterface
        public void recommend() {
            // Takes no argument from the page and always opens the home screen.
            HomeActivity.startActivity(getActivity());
        }
    }
}
