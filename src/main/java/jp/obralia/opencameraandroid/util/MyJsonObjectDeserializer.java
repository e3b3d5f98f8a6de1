package jp.obralia.opencameraandroid.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Deserializer registered as a type hierarchy adapter for the module's JSON models
 * (CameraProperties). It reads the object field by field with snake_case keys mapped to camelCase
 * fields ("image_byte" to imageByte), through a Gson of its own so the hierarchy adapter does not
 * call itself. It also accepts:
 * <ul>
 * <li>JSON null, read as a null model;</li>
 * <li>a model sent as a JSON string that holds the object (double-encoded), parsed first.</li>
 * </ul>
 * Serialization is not affected.
 */
public class MyJsonObjectDeserializer implements JsonDeserializer<Object> {

    private final Gson mPlainGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        JsonElement element = json;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = element.getAsString();
            if (text.trim().length() == 0) {
                return null;
            }
            element = JsonParser.parseString(text);
        }
        if (!element.isJsonObject()) {
            throw new JsonParseException("Expected a JSON object for " + typeOfT + " but was " + element);
        }
        return mPlainGson.fromJson(element, typeOfT);
    }
}
