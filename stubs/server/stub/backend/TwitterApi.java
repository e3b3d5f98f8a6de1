// Stand-in for Twitter's OAuth 1.0a and status endpoints (not reachable here), served by the backend stand-in under /twitter/.
package stub.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * twitter4j's address settings point here as /twitter/{setting}/... (AppTestBase.pointAt):
 * oauth.requestTokenURL issues a request token for the consumer and its callback; oauth.authorizationURL shows the
 * authorize page, whose links return to that callback with a verifier (or with denied=); oauth.accessTokenURL trades
 * request token and verifier for an access token; restBaseURL/statuses/update(_with_media).json stores a status of the
 * access token's account, and restBaseURL/statuses/user_timeline.json lists them.
 */
final class TwitterApi {
    private TwitterApi() { }

    static void serve(Req r, String raw) throws IOException {
        String path = raw.substring("/twitter/".length());
        Map<String, String> oauth = oauthParams(r.header("Authorization"));
        r.form.forEach((k, v) -> { if (k.startsWith("oauth_")) oauth.putIfAbsent(k, v); });
        Map<String, String[]> tokens = r.s.twitterTokens;
        try {
            if (path.startsWith("oauth.requestTokenURL")) {
                // Twitter rejects a request whose OAuth signature does not verify, but this stub
                // checks only that a consumer key and a callback are present and never verifies
                // the signature.
                need(oauth.containsKey("oauth_consumer_key") && oauth.containsKey("oauth_callback"), 401, "no consumer or callback");
                String token = "req-" + UUID.randomUUID(), secret = UUID.randomUUID().toString();
                tokens.put(token, new String[]{secret, "request", oauth.get("oauth_callback"), null});
                text(r, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            } else if (path.startsWith("oauth.authorizationURL") || path.startsWith("oauth.authenticationURL")) {
                String token = r.str("oauth_token", "");
                String[] t = tokens.get(token);
                need(t != null && t[1].equals("request"), 404, "unknown request token");
                t[3] = UUID.randomUUID().toString().substring(0, 8);
                String back = t[2] + (t[2].contains("?") ? "&" : "?");
                String page = "<html><head><title>Authorize app</title></head><body><p>Let the app use your account?</p>"
                        + "<a id=\"allow\" href=\"" + back + "oauth_token=" + token + "&oauth_verifier=" + t[3] + "\">Authorize app</a> "
                        + "<a id=\"cancel\" href=\"" + back + "denied=" + token + "\">Cancel</a></body></html>";
                BackendServer.send(r.ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("oauth.accessTokenURL")) {
                String[] t = tokens.get(String.valueOf(oauth.get("oauth_token")));
                need(t != null && t[1].equals("request") && t[3] != null && t[3].equals(oauth.get("oauth_verifier")), 401,
                        "invalid request token or verifier");
                tokens.remove(oauth.get("oauth_token"));
                String token = tokens.size() + 1 + "-" + UUID.randomUUID(), secret = UUID.randomUUID().toString();
                String name = "tw_user" + (r.s.tweets.size() + tokens.size() + 1);
                tokens.put(token, new String[]{secret, "access", name, null});
                text(r, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + Math.abs(token.hashCode())
                        + "&screen_name=" + name);
            } else if (path.startsWith("restBaseURL/statuses/")) {
                String[] t = tokens.get(String.valueOf(oauth.get("oauth_token")));
                need(t != null && t[1].equals("access"), 401, "Invalid or expired token");
                if (path.endsWith("/user_timeline.json")) {
                    List<Object> mine = new ArrayList<>();
                    // Twitter's user_timeline returns one page of statuses (20 by default), but
                    // this stub returns every stored status of the account, newest first.
                    for (int i = r.s.tweets.size() - 1; i >= 0; i--)
                        if (r.s.tweets.get(i).get("screen_name").equals(t[2])) mine.add(status(r.s.tweets.get(i)));
                    json(r, mine);
                } else {
                    need(path.endsWith("/update.json") || path.endsWith("/update_with_media.json"), 404, "not found");
                    String text = r.str("status", "");
                    // Twitter counts weighted characters, so most CJK characters count as two, but
                    // this stub compares the plain Java string length with 280.
                    need(!text.isEmpty() && text.length() <= 280, 403, "Status is missing or over 280 characters");
                    byte[] media = r.file("media[]");
                    need(!path.endsWith("_with_media.json") || media != null, 403, "Missing or invalid url parameter");
                    Map<String, Object> tweet = new LinkedHashMap<>();
                    tweet.put("id", (long) r.s.tweets.size() + 1);
                    tweet.put("text", text);
                    tweet.put("media_bytes", media == null ? 0 : media.length);
                    tweet.put("screen_name", t[2]);
                    tweet.put("created", new Date());
                    r.s.tweets.add(tweet);
                    json(r, status(tweet));
                }
            } else {
                need(false, 404, "not found");
            }
        } catch (Req.ApiError e) {
            // Twitter's error objects carry Twitter's own numeric error codes, but this stub
            // reuses the HTTP status as the code.
            json(r, e.status, Views.obj("errors", List.of(Views.obj("code", e.status, "message", e.getMessage()))));
        }
    }

    /** A status as Twitter's JSON gives it (the fields twitter4j reads). */
    private static Map<String, Object> status(Map<String, Object> tweet) {
        String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format((Date) tweet.get("created"));
        // Twitter gives each account its own user id, but this stub puts 1 in every status's user
        // object.
        Map<String, Object> m = Views.obj("created_at", date, "id", tweet.get("id"), "id_str", String.valueOf(tweet.get("id")),
                "text", tweet.get("text"), "user", Views.obj("id", 1, "screen_name", tweet.get("screen_name"),
                        "name", tweet.get("screen_name"), "created_at", date));
        if ((int) tweet.get("media_bytes") > 0)
        {
            String media = "http://127.0.0.1/twitter/media/" + tweet.get("id") + ".jpg", link = "https://t.co/" + tweet.get("id");
            m.put("entities", Views.obj("media", List.of(Views.obj("id", tweet.get("id"), "type", "photo", "media_url", media,
                    "media_url_https", media, "url", link, "expanded_url", link, "display_url", link, "indices", List.of(0, 0),
                    "sizes", Views.obj("large", Views.obj("w", 1024, "h", 1024, "resize", "fit"))))));
        }
        return m;
    }

    /** The parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
    private static Map<String, String> oauthParams(String header) {
        Map<String, String> m = new LinkedHashMap<>();
        if (header == null || !header.startsWith("OAuth ")) return m;
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            m.put(Req.decode(part.substring(0, eq).trim()), Req.decode(part.substring(eq + 1).trim().replaceAll("^\"|\"$", "")));
        }
        return m;
    }

    private static void need(boolean ok, int status, String message) {
        if (!ok) throw new Req.ApiError(status, message);
    }

    private static void text(Req r, int status, String body) throws IOException {
        BackendServer.send(r.ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(Req r, Object body) throws IOException {
        json(r, 200, body);
    }

    private static void json(Req r, int status, Object body) throws IOException {
        BackendServer.send(r.ex, status, "application/json; charset=UTF-8", Views.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
