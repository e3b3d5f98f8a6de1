/*
 * Extends the base client so a successful body is parsed with Gson into T, using either a Class or
 * a reflected Type, and delivered to onSuccess(T). The typed get and post methods call requestWith
 * directly, so the base client's string onSuccess is not used for them. Gson maps snake_case JSON
 * keys to camelCase fields and sends JsonObject subtypes through MyJsonObjectDeserializer. Each
 * parsed result goes to ActivityList.refreshIconIfNecessary before onSuccess.
 */
package jp.lanmezo.coordisnap.model.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

import jp.lanmezo.coordisnap.model.ActivityList;
import jp.lanmezo.coordisnap.model.data.JsonObject;
import jp.lanmezo.coordisnap.util.GLog;
import jp.obralia.opencameraandroid.util.MyJsonObjectDeserializer;

public class APITypedClient<T> extends APIClient {

    public APITypedClient() {
        super();
    }

    public APITypedClient(final ResponseMetaHandler handler) {
        super(handler);
    }

    /**
     * The Type overloads serve generic targets built with TypeToken; the Class overloads serve
     * plain classes.
     */
    public void get(String path, final Type type) {
        get(path, null, type);
    }

    public void get(String path, final Class<T> clazz) {
        get(path, null, clazz);
    }

    public void get(String path, RequestParams params, final Type type) {
        requestWith(true, path, params, new ResponseHandler(this) {
            @Override
            public void onSuccess(final String content) {
                handleOnSuccess(content, type);
            }
        });
    }

    public void get(String path, RequestParams params, final Class<T> clazz) {
        requestWith(true, path, params, new ResponseHandler(this) {
            @Override
            public void onSuccess(final String content) {
                handleOnSuccess(content, clazz);
            }
        });
    }

    public void post(String path, RequestParams params, final Type type) {
        requestWith(false, path, params, new ResponseHandler(this) {
            @Override
            public void onSuccess(final String content) {
                handleOnSuccess(content, type);
            }
        });
    }

    public void post(String path, RequestParams params, final Class<T> clazz) {
        requestWith(false, path, params, new ResponseHandler(this) {
            @Override
            public void onSuccess(final String content) {
                handleOnSuccess(content, clazz);
            }
        });
    }

    /**
     * A null result is logged with the content marked "(null)" or "(empty)", but it is still
     * passed on, so onSuccess overrides receive null.
     */
    private void handleOnSuccess(final String content, T result) {
        if (result == null) {
            String c = (content == null ? "(null)" : content);
            c = (c.isEmpty() ? "(empty)" : c);
            logError(null, "GSON:" + c);
        }
        ActivityList.refreshIconIfNecessary(result);
        onSuccess(result);
    }

    protected void handleOnSuccess(final String content, final Class<T> clazz) {
        GLog.d("response", content);
        final Gson gson = getGson();
        // Malformed JSON makes fromJson throw instead of reaching the null branch.
        final T result = gson.fromJson(content, clazz);
        handleOnSuccess(content, result);
    }

    protected void handleOnSuccess(final String content, final Type type) {
        GLog.d("response", content);
        final Gson gson = getGson();
        final T result = gson.fromJson(content, type);
        handleOnSuccess(content, result);
    }

    private Gson getGson() {
        // A new Gson is built for each response; for example, a field iconUrl reads the JSON key
        // "icon_url".
        return new GsonBuilder()
                             .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                             .registerTypeHierarchyAdapter(JsonObject.class,
                                 new MyJsonObjectDeserializer())
                             .create();
    }

    /**
     * The default only logs; subclasses override it to receive the parsed object.
     */
    protected void onSuccess(final T result) {
        GLog.i("no-op", String.valueOf(result));
    }

}
