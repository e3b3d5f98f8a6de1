// Stand-in for the app's web site pages (not reachable here): plain HTML pages for the addresses the app opens.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Any GET under /web/ (or /mode/) gets a simple page titled after its path. Entity pages (coordinate, user,
 * collection, information, product) show the entity. The app's login hand-over
 * (.../[language/]mode/account/login-from-app/?forwardUri=) reads X-TOKEN, remembers it in a web-only cookie and redirects.
 * A collection page offers a "favourite" button, the only way to fill /collections/my-favorite-list.
 */
final class WebPages {
    private static final String COOKIE = "stub_web_token";

    private WebPages() { }

    static void serve(Req r, String raw) throws IOException {
        String[] segs = BackendServer.split(raw.startsWith("/web") ? raw.substring(4) : raw);
        for (int i = 0; i < segs.length; i++) segs[i] = Req.decode(segs[i]);
        String path = String.join("/", segs);
        Store s = r.s;
        Store.User webUser = webUser(r);
        if (path.matches("([\\w-]+/)?mode/account/login-from-app(/.*)?")) { // PAGE_URL carries the language
            String token = r.header("X-TOKEN");
            if (token != null && s.sessions.containsKey(token))
                r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/web; HttpOnly");
            String to = r.str("forwardUri", "");
            r.ex.getResponseHeaders().set("Location", to.isEmpty() ? "/web/" : to);
            BackendServer.send(r.ex, 302, "text/plain; charset=UTF-8", new byte[0]);
            return;
        }
        String title = segs.length == 0 ? "CoordiSnap" : "CoordiSnap - " + path;
        StringBuilder body = new StringBuilder();
        long id = segs.length > 1 ? parse(segs[1]) : -1;
        String kind = segs.length > 0 ? segs[0] : "";
        if (kind.equals("coordinate") && s.coords.containsKey(id) && s.coords.get(id).status != 2) {
            Store.Coord c = s.coords.get(id);
            title = r.t("コーディネート", "Coordinate") + " #" + id + " - " + s.users.get(c.userId).name;
            body.append("<img src=\"").append(r.v.imageUrl(c.image, "middle")).append("\" alt=\"\"><p>").append(esc(c.description)).append("</p>");
        } else if (kind.equals("user") && s.users.containsKey(id)) {
            Store.User u = s.users.get(id);
            title = u.name;
            body.append("<p>").append(esc(u.intro)).append("</p>");
        } else if (kind.equals("collection") && s.collections.containsKey(id)) {
            Store.Collection c = s.collections.get(id);
            if ("POST".equals(r.method) && segs.length > 2 && segs[2].equals("favorite") && webUser != null) {
                if (c.favs.remove(webUser.id) == null) c.favs.put(webUser.id, Store.now());
            } else c.views++;
            title = Store.loc(c.title, r.lang);
            body.append("<img src=\"").append(r.v.imageUrl(c.image, "middle")).append("\" alt=\"\"><p>")
                    .append(esc(Store.loc(c.description, r.lang))).append("</p>");
            if (webUser != null)
                body.append("<form method=\"post\" action=\"/web/collection/").append(id).append("/favorite?token=").append(token(r))
                        .append("\"><button id=\"favorite\">").append(c.favs.containsKey(webUser.id) ? r.t("お気に入り解除", "Unfavourite")
                                : r.t("お気に入り", "Favourite")).append("</button></form>");
            body.append("<p>").append(c.favs.size()).append(" ♥ / ").append(c.views).append(" views</p>");
        } else if (kind.equals("information")) {
            for (JsonElement e : s.arr("informations"))
                if (e.getAsJsonObject().get("id").getAsLong() == id) {
                    JsonObject o = e.getAsJsonObject();
                    title = Store.loc(o.get("title"), r.lang);
                    body.append("<p>").append(esc(Store.str(o, "created"))).append("</p>");
                }
        } else if (kind.equals("product")) {
            Store.Item i = s.items.values().stream().filter(x -> x.productUrl != null && x.productUrl.endsWith("/web/" + path))
                    .findFirst().orElse(null);
            if (i != null) {
                title = i.brand + " " + i.title;
                body.append("<img src=\"").append(r.v.imageUrl(i.image, "middle")).append("\" alt=\"\"><p>¥").append(Store.price(i)).append("</p>");
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body
                + "<p><small>" + esc(r.t("CoordiSnap (スタブサーバー)", "CoordiSnap (stand-in server)")) + "</small></p></body></html>";
        BackendServer.send(r.ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String token(Req r) {
        if (r.token != null && r.s.sessions.containsKey(r.token)) return r.token;
        if (r.header("X-TOKEN") != null && r.s.sessions.containsKey(r.header("X-TOKEN"))) return r.header("X-TOKEN");
        String cookies = r.header("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";"))
                if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1);
        return null;
    }

    /** The web visitor: ?token=, the X-TOKEN header or the web cookie (never used for the API). */
    private static Store.User webUser(Req r) {
        String t = token(r);
        Long uid = t == null ? null : r.s.sessions.get(t);
        return uid == null ? null : r.s.users.get(uid);
    }

    private static long parse(String x) {
        try {
            return Long.parseLong(x);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
