// Stand-in for the app's backend API server (not reachable here): HTTP server, router, images and web pages.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The API of API-SPEC.md on 127.0.0.1 with an in-memory store. API paths are served at the root, or under the prefix
 * of system property stub.backend.prefix. Uploaded and generated images are served at /images/{id}/{size}.jpg, web
 * pages at /web/... (and /mode/...), Twitter's OAuth and status endpoints at /twitter/... (TwitterApi). Image and page URLs in JSON use {@link #baseUrl()}, or the system property
 * stub.backend.publicUrl when the app reaches the server by another address.
 */
public final class BackendServer {
    interface Handler { Object handle(Req r) throws Exception; }

    private static final class Route {
        final String method; final String[] segs; final Handler h; final int literals;
        Route(String method, String template, Handler h) {
            this.method = method;
            this.segs = split(template);
            this.h = h;
            int n = 0;
            for (String s : segs) if (!s.startsWith("{")) n++;
            this.literals = n;
        }
    }

    private final int requestedPort;
    private final List<Route> routes = new ArrayList<>();
    private final String prefix = System.getProperty("stub.backend.prefix", "");
    private HttpServer server;
    private ExecutorService pool;
    private Store store;
    private volatile boolean verbose;
    private String publicUrl = System.getProperty("stub.backend.publicUrl");

    public BackendServer(int port) {
        this.requestedPort = port;
        AccountApi.register(this);
        PostApi.register(this);
        CommunityApi.register(this);
        StampCatalogue.register(this);
    }

    /** Starts on 127.0.0.1 with a fresh store; returns the bound port. */
    public int start() {
        try {
            store = new Store();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), requestedPort), 50);
            pool = Executors.newFixedThreadPool(8);
            server.setExecutor(pool);
            server.createContext("/", this::handle);
            server.start();
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in", e);
        }
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The address put into image and page URLs (defaults to {@link #baseUrl()}). */
    public void setPublicUrl(String url) { this.publicUrl = url; }

    private String publicBase() { return publicUrl != null ? publicUrl.replaceAll("/+$", "") : baseUrl(); }

    /** The push devices the stand-in holds: token -> user id (null when no one was logged in), the addresses of its pushes. */
    public synchronized Map<String, Long> pushDevices() {
        Map<String, Long> m = new LinkedHashMap<>();
        for (Store.Device d : store.devices.values()) m.put(d.token, d.userId);
        return m;
    }

    public static void main(String[] args) {
        BackendServer b = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        b.verbose = true;
        b.start();
        System.out.println("CoordiSnap backend stand-in: " + b.baseUrl() + "  (API at " + b.baseUrl() + b.prefix
                + "/, web pages at " + b.baseUrl() + "/web/)");
    }

    void get(String template, Handler h) { routes.add(new Route("GET", template, h)); }

    void post(String template, Handler h) { routes.add(new Route("POST", template, h)); }

    static String[] split(String path) {
        String p = path.replaceAll("^/+", "").replaceAll("/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/", -1);
    }

    /** The matching route with the most literal segments; a missing last variable segment binds "". */
    private Route match(String method, String[] segs, Map<String, String> vars, boolean[] otherMethod) {
        Route best = null;
        for (Route r : routes) {
            int n = r.segs.length;
            boolean shortByVar = segs.length == n - 1 && n > 0 && r.segs[n - 1].startsWith("{");
            if (segs.length != n && !shortByVar) continue;
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) ok = r.segs[i].startsWith("{") || r.segs[i].equals(segs[i]);
            if (!ok) continue;
            if (!r.method.equals(method)) { otherMethod[0] = true; continue; }
            if (best == null || r.literals > best.literals) best = r;
        }
        if (best != null)
            for (int i = 0; i < best.segs.length; i++)
                if (best.segs[i].startsWith("{"))
                    vars.put(best.segs[i].substring(1, best.segs[i].length() - 1), i < segs.length ? segs[i] : "");
        return best;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = Req.readAll(ex.getRequestBody());
            String raw = ex.getRequestURI().getRawPath();
            synchronized (this) {
                Req r = new Req(ex, store, body);
                r.v = new Views(store, r.me, r.lang, publicBase());
                if (verbose) System.out.println(r.method + " " + ex.getRequestURI() + (r.me != null ? "  [user " + r.me.id + "]" : ""));
                if (raw.startsWith("/images/")) image(ex, split(raw));
                else if (raw.startsWith("/stamps/")) StampCatalogue.serve(ex, raw);
                else if (raw.startsWith("/twitter/")) TwitterApi.serve(r, raw);
                else if (raw.equals("/web") || raw.startsWith("/web/") || raw.startsWith("/mode/")) WebPages.serve(r, raw);
                else api(r, raw);
            }
        } catch (RuntimeException e) { // a request that could not even be decoded
            try {
                send(ex, 400, "application/json; charset=UTF-8", Views.toJson(Views.obj("message", "Bad request: " + e.getMessage()))
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // the response had already started
            }
        } finally {
            ex.close();
        }
    }

    private void api(Req r, String raw) throws IOException {
        Object result;
        int status = 200;
        try {
            if (!prefix.isEmpty() && raw.startsWith(prefix)) raw = raw.substring(prefix.length());
            String[] segs = split(raw);
            for (int i = 0; i < segs.length; i++) segs[i] = Req.decode(segs[i].replace("+", "%2B"));
            boolean[] otherMethod = {false};
            Route route = match(r.method, segs, r.vars, otherMethod);
            if (route == null) throw otherMethod[0] ? r.err(405, "許可されていないメソッドです", "Method not allowed")
                    : r.err(404, "見つかりません", "Not found");
            result = route.h.handle(r);
            if (result instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) result;
                m.putIfAbsent("lastInfomationId", r.me == null ? 0 : store.lastInformationId());
                m.putIfAbsent("hasActivities", r.me == null ? 0 : store.unseenActivities(r.me));
            }
        } catch (Req.ApiError e) {
            status = e.status;
            result = Views.obj("message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            result = Views.obj("message", r.t("サーバーエラーが発生しました", "Server error") + ": " + e);
        }
        send(r.ex, status, "application/json; charset=UTF-8", Views.toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange ex, String[] segs) throws IOException {
        try {
            long id = Long.parseLong(segs[1]);
            String size = segs.length > 2 ? segs[2].replaceAll("\\..*", "") : "large";
            byte[] b = store.imageBytes(id, size);
            if (b != null) {
                ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
                send(ex, 200, store.imageMime(id, size), b);
                return;
            }
        } catch (RuntimeException ignored) {
            // falls through to 404
        }
        send(ex, 404, "text/plain; charset=UTF-8", "no such image".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
