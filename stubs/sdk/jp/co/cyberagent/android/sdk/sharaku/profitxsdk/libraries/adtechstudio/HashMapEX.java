// Stand-in for the ProFitX SDK (not served by any registry here): a map that writes itself as a query string.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HashMapEX<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * The entries as "key=value" joined by "&amp;"; with encode, keys and values are URL-encoded
     * (UTF-8). An empty map gives "".
     */
    public String getQuery(boolean encode) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<K, V> entry : entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(part(entry.getKey(), encode)).append('=').append(part(entry.getValue(), encode));
        }
        return query.toString();
    }

    private static String part(Object value, boolean encode) {
        String text = value == null ? "" : value.toString();
        if (!encode) {
            return text;
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
