// Stand-in for the app's backend API server (not reachable here): one decoded request (query, form, multipart, caller).
package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** A request as the handlers see it; values come from path variables, then the body, then the query. */
final class Req {
    /** A failure with its HTTP status; the message is shown to the user by the app. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    final HttpExchange ex;
    final String method;
    final Map<String, String> vars = new LinkedHashMap<>();
    final Map<String, String> query = new LinkedHashMap<>();
    final Map<String, String> form = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Store s;
    final Store.User me;
    final String lang;
    String token;
    Views v;

    Req(HttpExchange ex, Store s, byte[] body) {
        this.ex = ex;
        this.s = s;
        this.method = ex.getRequestMethod();
        parsePairs(ex.getRequestURI().getRawQuery(), query);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("application/x-www-form-urlencoded")) parsePairs(new String(body, StandardCharsets.UTF_8), form);
        else if (ct.startsWith("multipart/form-data")) parseMultipart(body, ct);
        token = query.get("token");
        Long uid = token == null ? null : s.sessions.get(token);
        me = uid == null ? null : s.users.get(uid);
        lang = language(ex.getRequestHeaders().getFirst("Accept-Language"));
    }

    /** "ja-JP" -> "ja", "zh-Hant-TW" -> "zh-Hant": the longest supported code the header starts with. */
    private String language(String header) {
        if (header == null || header.isEmpty()) return "ja";
        String best = null;
        for (com.google.gson.JsonElement e : s.arr("languages")) {
            String code = e.getAsJsonObject().get("code").getAsString();
            if ((header.equals(code) || header.startsWith(code + "-")) && (best == null || code.length() > best.length())) best = code;
        }
        if (best != null) return best;
        int dash = header.indexOf('-');
        return dash > 0 ? header.substring(0, dash) : header.replace("-", "");
    }

    static void parsePairs(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), val = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.putIfAbsent(k, val);
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Retrofit 1's multipart body: parts in any order; parts with a file name or an image type are files. */
    private void parseMultipart(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delim, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) break;
            String name = null, filename = null, type = "";
            for (String h : new String(data, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-type:")) type = lower.substring(13).trim();
                if (lower.startsWith("content-disposition:")) {
                    for (String a : h.substring(20).split(";")) {
                        a = a.trim();
                        if (a.startsWith("name=")) name = a.substring(5).replace("\"", "");
                        if (a.startsWith("filename=")) filename = a.substring(9).replace("\"", "");
                    }
                }
            }
            byte[] value = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
            if (name != null) {
                if (filename != null || type.startsWith("image/")) files.put(name, value);
                else form.put(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- parameters

    String p(String k) {
        if (vars.containsKey(k)) return vars.get(k);
        if (form.containsKey(k)) return form.get(k);
        return query.get(k);
    }

    String str(String k, String def) {
        String x = p(k);
        return x == null ? def : x;
    }

    /** A number; absent, empty or not a number (e.g. a JSON string part) gives def. */
    int i(String k, int def) {
        String x = p(k);
        if (x == null) return def;
        x = x.trim().replace("\"", "");
        try {
            return x.isEmpty() ? def : (int) Double.parseDouble(x);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A required id. */
    long id(String k) {
        String x = p(k);
        try {
            return Long.parseLong(x.trim().replace("\"", ""));
        } catch (RuntimeException e) {
            throw new ApiError(400, t("パラメータ " + k + " が不正です", "Invalid parameter " + k));
        }
    }

    int offset() { return i("offset", 0); }

    /** Query and body pairs together (search conditions). */
    Map<String, String> all() {
        Map<String, String> m = new LinkedHashMap<>(query);
        m.putAll(form);
        m.remove("token");
        return m;
    }

    String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    /** id:password of a Basic Authorization header, or null. */
    String[] basicAuth() {
        String h = header("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        try {
            String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            int c = s.indexOf(':');
            return c < 0 ? null : new String[]{s.substring(0, c), s.substring(c + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- caller and errors

    String t(String ja, String en) { return "ja".equals(lang) ? ja : en; }

    ApiError err(int status, String ja, String en) { return new ApiError(status, t(ja, en)); }

    Store.User auth() {
        if (me == null) throw err(401, "ログインしてください", "Please log in");
        return me;
    }

    /** Logged in and not a guest (ROM) user. */
    Store.User member() {
        if (auth().status == 3) throw err(403, "会員登録が必要です", "Please register first");
        return me;
    }

    <T> T found(T x) {
        if (x == null) throw err(404, "見つかりません", "Not found");
        return x;
    }

    Store.User user(long id) { return found(s.users.get(id)); }

    void check(boolean ok, String ja, String en) {
        if (!ok) throw err(400, ja, en);
    }

    void owner(long ownerId) {
        if (auth().id != ownerId) throw err(403, "権限がありません", "Not allowed");
    }

    byte[] file(String k) { return files.get(k); }

    /** Stores an uploaded image; an unreadable one is a 400. */
    long image(String k) {
        long id = s.addImage(files.get(k));
        if (id < 0) throw err(400, "画像を読み込めませんでした", "The image could not be read");
        return id;
    }
}
