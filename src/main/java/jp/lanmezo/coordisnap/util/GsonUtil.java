package jp.lanmezo.coordisnap.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import jp.lanmezo.coordisnap.model.data.JsonObject;

/**
 * The one Gson of the app: the API and the saved state use snake_case field names.
 */
public class GsonUtil {

    private static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapterFactory(new FieldsCreatedFactory())
            .create();

    public static Gson getGson() {
        return gson;
    }

    public static String toJSON(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJSON(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /**
     * Calls onFieldsCreated on every JsonObject once its fields are read, inner objects first, so
     * the derived fields the data classes set there are in place when a result is used.
     */
    private static class FieldsCreatedFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!JsonObject.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    T value = delegate.read(in);
                    if (value != null) {
                        ((JsonObject) value).onFieldsCreated();
                    }
                    return value;
                }
            };
        }
    }
}
