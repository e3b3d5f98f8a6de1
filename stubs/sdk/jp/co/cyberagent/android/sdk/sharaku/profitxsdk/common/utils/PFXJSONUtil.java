// Stand-in for the ProFitX SDK (not served by any registry here): JSON helpers.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

public final class PFXJSONUtil {

    private PFXJSONUtil() {
    }

    /** The array's values in order, as org.json gives them (Integer, String, JSONObject, ...). */
    public static ArrayList<Object> toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }
}
