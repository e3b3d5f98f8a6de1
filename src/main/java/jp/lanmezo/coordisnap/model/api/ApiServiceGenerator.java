/*
 * Builds Retrofit service proxies for the app's API around one statically configured OkHttp
 * client. The static block composes the User-Agent and sets up that client with a URL-recording
 * interceptor, an accept-all cookie manager and a write timeout, so every service from
 * getCoordiSnapAPI shares cookies and connections. Each request gets identifying headers plus an
 * optional token query parameter. Failed calls are logged to Crashlytics and may toast the
 * server's message. Successful bodies are parsed by a Gson converter that passes each result to
 * ActivityList.refreshIconIfNecessary.
 */
package jp.lanmezo.coordisnap.model.api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.lanmezo.coordisnap.Application;
import jp.lanmezo.coordisnap.Constants;
import jp.lanmezo.coordisnap.model.ActivityList;
import jp.lanmezo.coordisnap.model.CustomLocale;
import jp.lanmezo.coordisnap.model.LoginUser;
import jp.lanmezo.coordisnap.util.GsonUtil;

import org.apache.commons.lang3.StringUtils;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

public class ApiServiceGenerator {

    public static final String TAG = "NetworkLog";
    /**
     * Single client reused by every adapter built here, configured once in the static block.
     */
    private static final OkHttpClient client;
    public static final String USER_AGENT;
    /**
     * 60 * 1000 = 60000 ms, applied below as the client's write timeout.
     */
    public static final int POST_TIME_OUT_MILLISECONDS = 60 * 1000;

    static {
        // Yields "Coordisnap/{versionName}({versionCode}) Android/{release}({sdkInt}) Mobile"; if
        // the package lookup fails the version part is skipped, giving "Coordisnap Android/...".
        StringBuilder buf = new StringBuilder("Coordisnap");
        try {
            PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(
                    Application.getContext().getPackageName(), 0);
            buf.append("/").append(pInfo.versionName).append("(").append(pInfo.versionCode)
                    .append(")");
        } catch (PackageManager.NameNotFoundException e) {
        }
        buf.append(" Android/").append(Build.VERSION.RELEASE)
                .append("(").append(Build.VERSION.SDK_INT).append(")")
                .append(" ").append("Mobile");
        USER_AGENT = buf.toString();

        client = new OkHttpClient();
        client.interceptors().add(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Records the URL before the request proceeds, so a crash during the call is
                // reported with the last URL requested.
                Crashlytics.setString("URL_BEFORE_CRASH", request.urlString());
                return chain.proceed(request);
            }
        });
        // ACCEPT_ALL keeps every cookie the server sets, and because the manager sits on the
        // shared client, those cookies apply to all generated services.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(Application
                .getContext()), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
        client.setWriteTimeout(POST_TIME_OUT_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds a fresh RestAdapter on each call, but always on the shared client and
     * Constants.API_URL, so creating several services does not split cookie state.
     */
    public static <S> S getCoordiSnapAPI(Class<S> serviceClass) {

        RequestInterceptor requestInterceptor = new RequestInterceptor() {

            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", USER_AGENT);
                request.addHeader("Accept-Language", getAcceptLanguage());
                request.addHeader("X-MARKET", Application.market);
                // Added only when the token is neither null nor empty, so requests without a login
                // carry no token parameter.
                String token = LoginUser.getToken();
                if (StringUtils.isNotEmpty(token)) {
                    request.addQueryParam("token", token);
                }
            }
        };

        ErrorHandler errorHandler = new ErrorHandler() {

            @Override
            public Throwable handleError(final RetrofitError cause) {
                Log.d(TAG, "handleError");
                // May be null for plain HTTP error responses, in which case the logged line omits
                // the reason.
                Throwable throwable = cause.getCause();
                Crashlytics.log(Log.WARN, "RETROFIT_ERROR", "url:" + cause.getUrl()
                        + ((throwable != null) ? " reason:" + throwable.toString() : ""));
                RestError error = null;
                // An absent or non-JSON error body makes getBodyAs throw a RuntimeException, which
                // is logged and leaves error null, so no toast is shown.
                try {
                    error = (RestError) cause.getBodyAs(RestError.class);
                } catch (RuntimeException e) {
                    Log.d(TAG, "error body is not readable", e);
                }
                if (error != null && StringUtils.isNotEmpty(error.message)) {
                    showToast(error.message);
                }
                // Returns the original RetrofitError unchanged, so callers' failure callbacks
                // receive it as-is.
                return cause;
            }

            // Maps only the JSON "message" field of the error body; any other fields are ignored.
            class RestError {
                @SerializedName("message")
                public String message;
            }
        };

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setClient(new OkClient(client))
                .setRequestInterceptor(requestInterceptor)
                .setErrorHandler(errorHandler)
                .setConverter(new CustomConverter(GsonUtil.getGson()))
                .setEndpoint(Constants.API_URL);

        RestAdapter restAdapter = builder.build();
        return restAdapter.create(serviceClass);
    }

    /**
     * Posts to the main looper because the error handler can run on a network thread, where a
     * Toast cannot be shown directly.
     */
    private static void showToast(final CharSequence text) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(Application.getContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String getAcceptLanguage() {
        // Joins the app-chosen language with the device country, e.g. "ja" and "JP" give "ja-JP".
        return CustomLocale.getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    private static class CustomConverter extends GsonConverter {

        private final Gson gson;

        public CustomConverter(Gson gson) {
            this(gson, "UTF-8");
        }

        /**
         * Create an instance using the supplied {@link com.google.gson.Gson} object for conversion.
         * Encoding to JSON will use the specified {@code charset}.
         */
        public CustomConverter(Gson gson, String charset) {
            super(gson, charset);
            this.gson = gson;
        }

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            // UTF-8 is used when the response declares no MIME type.
            String charset = "UTF-8";
            if (body.mimeType() != null) {
                charset = MimeUtil.parseCharset(body.mimeType());
            }

            InputStreamReader isr = null;
            try {
                isr = new InputStreamReader(body.in(), charset);
                // Parses directly from the stream with this converter's own Gson, then hands the
                // result to ActivityList.refreshIconIfNecessary before returning it.
                Object result = gson.fromJson(isr, type);
                ActivityList.refreshIconIfNecessary(result);
                return result;
            } catch (IOException e) {
                throw new ConversionException(e);
            } catch (JsonParseException e) {
                throw new ConversionException(e);
            } finally {
                // The reader is closed in finally, which also closes the body stream; a failure to
                // close is ignored because the result or exception is already decided.
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
