/*
 * Base asynchronous HTTP client: each request builds a fresh AsyncHttpClient with language, market
 * and user-agent headers, a persistent cookie store, optional basic auth and, when logged in, a
 * token parameter. Responses come back through ResponseHandler, which calls onResponse, then
 * onSuccess only when shouldHandleOnSuccess allows it, or onFailure on error. The
 * ResponseMetaHandler gets a preRequest hook before sending and a failure callback with or without
 * a server message. The method, path and params fields hold the last request so logError can
 * describe it. setBasicAuth must be called before a request for that request to use it.
 */
package jp.lanmezo.coordisnap.model.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.Locale;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GLog;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public class APIClient {
    /**
     * Built once at class load in the form Coordisnap/versionName(versionCode)
     * Android/release(sdk) Mobile; if the package lookup fails, the app part is left out.
     */
    public static final String USER_AGENT;
    /**
     * Passed to setTimeout, which reads it as milliseconds: 60000 ms is 60 seconds.
     */
    public static final int POST_TIME_OUT_SECOND = 60000;
    static {
        final StringBuilder buf = new StringBuilder("Coordisnap");
        try {
            // The static block needs Application.getContext() to be usable when this class is
            // first loaded.
            final PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(
                    Application.getContext().getPackageName(), 0);
            buf.append("/").append(pInfo.versionName).append(
                    "(").append(pInfo.versionCode).append(")");
        } catch (final PackageManager.NameNotFoundException e) {
            // version情報は取れないことはない
        }
        buf.append(" Android/").append(Build.VERSION.RELEASE).append(
                "(").append(Build.VERSION.SDK_INT).append(")").append(
                " ").append("Mobile");
        USER_AGENT = buf.toString();
    }

    /**
     * Null until setBasicAuth is called; after that every later request on this instance sends it.
     */
    private BasicAuth basicAuth;
    /**
     * path, params and method are rewritten by debugWith on each request and read only when
     * logging errors.
     */
    protected String path = "";
    protected String params = "";
    protected String method = "";

    protected final ResponseMetaHandler handler;

    public APIClient() {
        this.handler = new NoOpHandler();
    }

    public APIClient(final ResponseMetaHandler handler) {
        this.handler = handler;
    }

    public void post(final String path) {
        post(path, null);
    }
    public void post(final String path, final RequestParams params) {
        request(false, path, params);
    }

    public void get(final String path) {
        get(path, null);
    }
    public void get(final String path, final RequestParams params) {
        request(true, path, params);
    }

    public void setBasicAuth(final String id, final String pass) {
        basicAuth = new BasicAuth(id, pass);
    }

    /**
     * GETしたり、POSTしたり
     */
    private void request(final boolean get, final String path, final RequestParams params) {
        // requestWith calls debugWith again with the prepared params, so the stored values end up
        // including the token.
        debugWith(get, path, params);
        // The anonymous handler sends the raw body to this client's onSuccess(String), which
        // subclasses override.
        requestWith(get, path, params, new ResponseHandler(this) {
            @Override
            public void onSuccess(final String content) {
                APIClient.this.onSuccess(content);
            }
        });
    }

    /**
     * GETしたり、POSTしたり
     */
    protected void requestWith(boolean get, String path, RequestParams params, final ResponseHandler responseHandler) {
        // This may add the token to the caller's own RequestParams object rather than to a copy.
        final RequestParams preparedParams = prepareParams(params);
        // A new client per request keeps headers, auth and timeouts from carrying over between
        // requests.
        final AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", getAcceptLanguage());
        client.addHeader("X-MARKET", Application.market);
        client.setUserAgent(USER_AGENT);
        // Cookies are kept across requests and app restarts through the context-backed store.
        final CookieStore cookieStore = new PersistentCookieStore(Application.getContext());
        client.setCookieStore(cookieStore);

        if (basicAuth != null) {
            client.setBasicAuth(basicAuth.id, basicAuth.pass);
        }

        debugWith(get, path, preparedParams);
        if (this.handler != null) {
            this.handler.preRequest();
        }

        // GET keeps the library's default timeout; only POST is given 60 seconds.
        if (get) {
            client.get(Constants.API_URL + path, preparedParams, responseHandler);
        } else {
            client.setTimeout(POST_TIME_OUT_SECOND);
            client.post(Constants.API_URL + path, preparedParams, responseHandler);
        }
    }

    private String getAcceptLanguage() {
        // For example, language "ja" and default country "JP" give "ja-JP"; the language comes
        // from CustomLocale and the country from the system locale.
        return CustomLocale.getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    /**
     * 認証付きで渡すべきパラメータを決定する
     */
    protected RequestParams prepareParams(final RequestParams params) {
        final String token = LoginUser.getToken();
        // With no token or an empty token, params is returned unchanged and may be null.
        if (token != null && !token.isEmpty()) {
            final RequestParams p = (params != null) ? params : new RequestParams();
            p.put("token", token);
            return p;
        } else {
            return params;
        }
    }

    /**
     * The default only logs; subclasses override it to use the body.
     */
    protected void onSuccess(final String result) {
        GLog.d("no-op", result);
    }

    protected void onFailure(final Throwable error, final String content) {
        final ConnectivityManager conMgr =
            (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ni = conMgr.getActiveNetworkInfo();
        // With no active or no connected network, no message is parsed and the handler gets the
        // no-argument onFailure.
        final boolean networkError = ni == null || !ni.isConnected();
        String message = null;
        if (networkError) {
            GLog.w("", content, error);
        } else {
            message = getErrorMessage(error, content);
        }

        if (message == null) {
            handler.onFailure();
        } else {
            handler.onFailure(message);
        }
    }

    /**
     * レスポンスからエラーメッセージを取り出す。取り出せなければログに出力する。
     */
    protected String getErrorMessage(final Throwable error, final String content) {
        String ret = null;
        // Empty or null content returns null without logging; JSON that fails to parse or has no
        // "message" string makes getString throw, which is logged and also returns null.
        if (content != null && content.length() > 0) {
            try {
                final JSONObject json = new JSONObject(content);
                ret = json.getString("message");
            } catch (final JSONException e) {
                logError(error, content);
            }
        }
        return ret;
    }

    protected void logError(final Throwable error, final String content) {
        String msg = "Method:%s\nURL:%s\nContent:%s";
        // For example, GET on /keyword/ranking with no params logs URL:/keyword/ranking, because
        // params already carries its "?" prefix or is empty.
        msg = String.format(msg, method, path + params, content);
        GLog.w("", msg, error);
    }

    /**
     * onResponse and shouldHandleOnSuccess are called by ResponseHandler before the success or
     * failure path runs.
     */
    void onResponse() {
        handler.onResponse();
    }

    boolean shouldHandleOnSuccess() {
        return handler.shouldHandleOnSuccess();
    }

    private void debugWith(final boolean get, final String path, final RequestParams params) {
        this.path = path;
        // For example, params a=1 are stored as "?a=1"; null params are stored as "".
        this.params = (params == null) ? "" : "?" + params.toString();
        method = get ? "GET" : "POST";
        GLog.d(method, Constants.API_URL + this.path + this.params);
    }

    private class BasicAuth {
        final String id;
        final String pass;

        public BasicAuth(final String id, final String pass) {
            this.id = id;
            this.pass = pass;
        }
    }
}
