/*
 * Shows a web page inside the app and lets the page open native screens. newInstance puts the URL
 * and an optional title into the fragment arguments. onCreateContentView reads them, configures
 * the WebView, exposes a JsObj to page scripts and loads the URL, first rewriting it and adding
 * headers when it is on the app's own site. The WebViewClient keeps http and https navigation in
 * the view and hands other links to external apps. JsObj methods push search, profile, detail,
 * thread or feed screens, and the menu and back button act on the view's current page and history.
 */
package jp.lanmezo.coordisnap.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.R;
import jp.lanmezo.coordisnap.fragment.grid.SearchCoordiResultFragment;
import jp.lanmezo.coordisnap.home.feed.HomeFeedFragment;
import jp.lanmezo.coordisnap.model.ListenerRemover;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GLog;
import jp.lanmezo.coordisnap.util.SearchOption;
import jp.lanmezo.coordisnap.util.ShareActionUtils;
import jp.lanmezo.coordisnap.util.WebViewUserAgent;
import jp.lanmezo.coordisnap.view.ActionBarViewHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@SuppressLint("ValidFragment")
public final class WebViewFragment extends BaseFragment {
    public static final String PAGE_TITLE = "PAGE_TITLE";
    public static final String PAGE_URL = "PAGE_URL";
    /**
     * Holds the URL actually loaded, which putExtraHeaders may replace with a login-wrapped form;
     * menu actions use wv.getUrl() instead, since the user may have navigated away.
     */
    private String pageUrl;
    /**
     * Either the caller's title or, when none was given, the title of the first page that finished
     * loading; onResume reapplies it.
     */
    private String pageTitle = "";
    private WebView wv;
    /**
     * Sent only with the first loadUrl; links followed inside the page do not get these headers.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    /**
     * Passing a null title makes onPageFinished take the title from the loaded page.
     */
    public static WebViewFragment newInstance(String pageUrl) {
        return newInstance(pageUrl, null);
    }

    public static WebViewFragment newInstance(String pageUrl, String pageTitle) {
        WebViewFragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
        args.putString(PAGE_TITLE, pageTitle);
        args.putString(PAGE_URL, pageUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.web_view, null);
        setHasOptionsMenu(true);

        // Re-read from the arguments on every view creation, so the rewrite in putExtraHeaders
        // starts from the raw URL each time and never wraps an already wrapped one.
        pageUrl = getArguments().getString(PAGE_URL);
        pageTitle = getArguments().getString(PAGE_TITLE);
        GLog.d("WebView", "URL: " + pageUrl);

        wv = (WebView) view.findViewById(R.id.webview);
        wv.requestFocus(View.FOCUS_DOWN);
        wv.getSettings().setUserAgentString(WebViewUserAgent.getDefaultUserAgentString(getBaseActivity().getBaseContext()));
        wv.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView loading the URL itself and returning false lets it
            // load in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean returnValue = true;
                // Store links and the profile-link prefix are checked before the general
                // http/https case, so these https links still leave the view.
                if (url.startsWith("market:") || url.startsWith("https://play.google.com")) {
                    openDefaultApp(url);
                } else if (url.startsWith("https://line.me/ti/p")) {
                    openDefaultApp(url);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Plain web links stay in the view; any remaining scheme goes to whatever app
                    // handles ACTION_VIEW for it.
                    returnValue = false;
                } else {
                    openDefaultApp(url);
                }
                return returnValue;
            }

            private void openDefaultApp(String url) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles the link: it is not opened.
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgress(false);

                // A page can finish after the fragment is detached, when there is no activity
                // whose action bar could be set.
                if (getActivity() != null) {
                    // Only fills in a missing title, so later pages in the same view leave the
                    // first title unchanged.
                    if (pageTitle == null) {
                        pageTitle = view.getTitle();
                        ActionBarViewHelper.setTitle(WebViewFragment.this, view.getTitle());
                    }
                }
            }
        });

        // Page scripts must run for them to call the bridge object registered below.
        wv.getSettings().setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21; compatibility mode lets some insecure
        // resources load inside a secure page.
        if (21 <= Build.VERSION.SDK_INT) {
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //JavascriptInterface
        wv.addJavascriptInterface(new JsObj(), "coordisnap");

        putExtraHeaders();
        // putExtraHeaders must run first because it can change pageUrl as well as fill the header
        // map.
        wv.loadUrl(pageUrl, extraHeaders);
        return view;
    }

    private void putExtraHeaders() {
        // For example, a site URL with path /a?b=1 becomes the site's login-from-app path with
        // forwardUri set to the encoded original, so the server can sign in from the headers and
        // then forward. Other URLs load unchanged with an empty header map.
        if (pageUrl.startsWith(Constants.PAGE_URL)) {
            pageUrl = Constants.PAGE_URL + "/mode/account/login-from-app/?forwardUri=" + Uri.encode(pageUrl);

            extraHeaders.put("X-TOKEN", LoginUser.getToken());
            extraHeaders.put("X-MARKET", Application.market);
        }
    }

    @Override
    protected void removeListenersAndAdapters(View contentView) {
        ListenerRemover.removeOnClickListenersAndAdapters(contentView);
    }

    /**
     * Steps back through the page history while there is any; returns false at the first page so
     * the back press is left to the caller.
     */
    @Override
    public boolean onBackPressed() {
        boolean returnValue = false;
        if (wv != null && wv.canGoBack()) {
            wv.goBack();
            returnValue = true;
            return returnValue;
        }
        return returnValue;
    }

    @Override
    public void onResume() {
        super.onResume();
        // pageTitle can still be null here if no title was given and no page has finished yet.
        ActionBarViewHelper.setTitle(this, pageTitle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_view_action_bar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the view exists there is no URL to share, so every item goes to the superclass.
        if (wv == null) {
            return super.onOptionsItemSelected(item);
        }

        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.share_by_browser:
                // All three share actions use the currently shown URL, which after the login
                // redirect or in-page navigation differs from pageUrl.
                ShareActionUtils.openBrowser(getActivity(), wv.getUrl());
                break;
            case R.id.copy_url:
                ShareActionUtils.copyUrlToClipBoard(getActivity(), wv.getUrl());
                break;
            case R.id.share_page:
                ShareActionUtils.openAnyApplications(getActivity(), wv.getUrl());
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * Its methods are called on the web view's bridge thread, so each hands its screen change to
     * the main thread.
     */
    class JsObj {
        @JavascriptInterface
        public void search(final String text) {
            // A null or empty search text does nothing.
            if (StringUtils.isNotEmpty(text)) {
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentStack().push(SearchCoordiResultFragment.newInstance(text));
                    }
                });
            }
        }

        @JavascriptInterface
        public void search(String text, String query) {
            // Runs if either the text or the query is non-empty.
            if (!StringUtils.isEmpty(text) || !StringUtils.isEmpty(query)) {
                // The dummy scheme turns the bare query string into a parseable URI; for
                // "sex=1&item_color_id=3" the option gets gender 1 and color 3, and other filters
                // stay unset.
                Uri uri = Uri.parse("query://?" + query);

                final SearchOption searchOption = new SearchOption();
                searchOption.setText(text);

                String sex = uri.getQueryParameter("sex");
                if (sex != null) {
                    // Gender and color are parsed as integers; categories, brand and height are
                    // passed on as strings.
                    searchOption.setGender(Integer.parseInt(sex));
                }

                String mainCategory = uri.getQueryParameter("item_main_category_id");
                if (mainCategory != null) {
                    searchOption.setMainCategory(mainCategory);
                }

                String subCategory = uri.getQueryParameter("item_sub_category_id");
                if (subCategory != null) {
                    searchOption.setSubCategory(subCategory);
                }

                String color = uri.getQueryParameter("item_color_id");
                if (color != null) {
                    searchOption.setColor(Integer.parseInt(color));
                }

                String brand = uri.getQueryParameter("item_brand");
                if (brand != null) {
                    searchOption.setBrand(brand);
                }

                String height = uri.getQueryParameter("height");
                if (height != null) {
                    searchOption.setHeightReal(height);
                }

                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        getFragmentStack().push(SearchCoordiResultFragment.newInstance(searchOption));
                    }
                });
            }
        }

        @JavascriptInterface
        public void profile(final String userId) {
            // Ids that NumberUtils.isNumber rejects, including null and empty, are dropped without
            // opening anything.
            if (NumberUtils.isNumber(userId)) {
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        getBaseActivity().openUserFragment(Integer.parseInt(userId));
                    }
                });
            }
        }

        @JavascriptInterface
        public void detail(final String coordinateId) {
            if (NumberUtils.isNumber(coordinateId)) {
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        getBaseActivity().openDetailCoordiFragment(Integer.parseInt(coordinateId));
                    }
                });
            }
        }

        @JavascriptInterface
        public void bbsThread(final String bbsThreadId) {
            if (NumberUtils.isNumber(bbsThreadId)) {
                wv.post(new Runnable() {
                    @Override
                    public void run() {
                        getBaseActivity().openBbsFragment(Integer.parseInt(bbsThreadId));
                    }
                });
            }
        }

        @JavascriptInterface
        public void recommend() {
            // Takes no input and always opens a new home feed screen.
            wv.post(new Runnable() {
                @Override
                public void run() {
                    getFragmentStack().push(new HomeFeedFragment());
                }
            });
        }
    }
}
