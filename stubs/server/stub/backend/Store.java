// Stand-in for the app's backend API server (not reachable here): the in-memory data store, master data and images.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/** Everything the server knows. All access happens under the server's single lock. */
final class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");
    static final String[] NOTICE_KEYS = {"update_notice", "message_notice", "unread_notice", "information_notice",
            "good_notice", "thankyou_notice", "comment_notice", "watch_notice", "collection_notice",
            "brand_information_notice", "bbs_notice"};
    /** Activity types (API-SPEC §2.6). */
    static final int GOOD = 2, WATCH = 3, COMMENT = 4, THANK_YOU = 5, MESSAGE = 6, REPLY_COMMENT = 7, COMMUNITY = 9,
            REPLY_COMMUNITY = 10, LIKE_COMMUNITY = 11;

    static final class User {
        long id, created, lastSeenActivity;
        int status = 1, type = 1, sex, height, prefectureId;
        String name, loginId, passwordHash, email, guid, birthday = "", intro = "", url = "", fbPage = "", language = "ja";
        Long avatar, header;
        final Set<String> socials = new LinkedHashSet<>();
        final Map<String, String> notice = defaultNotice();
    }

    static final class Coord {
        long id, userId, image, created, modified;
        int status = 1, views;
        String description = "";
        List<String> tags = new ArrayList<>();
        List<Integer> itemIds = new ArrayList<>();
        final LinkedHashMap<Long, Long> goods = new LinkedHashMap<>(); // giver -> time
    }

    static final class Thanks { int id; long coordId, ownerId, likerId, created, thankedAt; boolean done; }

    static final class Comment { long id, coordId, userId, created; String text; Long replyTo; }

    static final class Item {
        int id, subCat, color, usual, reduced;
        long userId, created, modified;
        String brand = "", title = "", description = "", productUrl;
        List<String> tags = new ArrayList<>();
        Long image;
    }

    static final class Thread {
        long id, userId, created, modified;
        int category;
        String title = "", body = "", tag;
        boolean urgent;
        Long image;
    }

    static final class BbsComment {
        long id, threadId, userId, created;
        String body;
        Long image;
        int status;
        boolean urgent;
        final Set<Long> agreed = new LinkedHashSet<>();
    }

    static final class Collection {
        long id, userId, image, modified;
        JsonElement title, description;
        int views;
        final LinkedHashMap<Long, Long> favs = new LinkedHashMap<>();
    }

    static final class Activity { long id, recipient, actor, created; int type; Long coordId, threadId; }

    static final class Device { String token; Long userId; Map<String, String> notice = defaultNotice(); }

    static final class Img {
        byte[] bytes; String mime; int w, h;
        final Map<String, byte[]> scaled = new HashMap<>();
    }

    final JsonObject master;
    private long nextId = 1;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Coord> coords = new LinkedHashMap<>();
    final List<Thanks> thanks = new ArrayList<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final Map<Long, Thread> threads = new LinkedHashMap<>();
    final Map<Long, BbsComment> bbsComments = new LinkedHashMap<>();
    final Map<Long, Collection> collections = new LinkedHashMap<>();
    final List<Activity> activities = new ArrayList<>();
    final Map<String, Long> sessions = new HashMap<>();          // token -> user
    final Map<String, Long> socials = new HashMap<>();           // "provider:key" -> user
    final Map<String, Device> devices = new LinkedHashMap<>();   // push token -> device
    final Map<Long, LinkedHashMap<Long, Long>> follows = new HashMap<>(); // follower -> followee -> time
    final Map<Long, Set<Long>> blocks = new HashMap<>();         // blocker -> blocked
    final Map<Long, Set<Integer>> wants = new HashMap<>();       // user -> items
    final List<long[]> shopHistory = new ArrayList<>();          // {user or 0, item, time}
    final List<long[]> messagePushes = new ArrayList<>();        // {from, to, time}
    final List<String> trackings = new ArrayList<>();
    final Map<String, String[]> twitterTokens = new HashMap<>(); // Twitter stand-in: token -> {secret, kind, callback or name, verifier}
    final List<Map<String, Object>> tweets = new ArrayList<>();     // Twitter stand-in: statuses posted
    final Map<Long, Img> images = new HashMap<>();
    final long defaultAvatar;
    final Map<Integer, Long> colorImages = new HashMap<>(), categoryImages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The data file: the one named by the setting stub.backend.data, else the bundled masterdata.json. */
    Store() {
        String file = System.getProperty("stub.backend.data");
        try (InputStream in = file != null ? new FileInputStream(file) : BackendServer.class.getResourceAsStream("masterdata.json")) {
            if (in == null) throw new IllegalStateException("masterdata.json not on the class path");
            master = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        defaultAvatar = genImage(200, 200, new Color(0xBDBDBD));
        for (JsonElement c : arr("colors")) {
            JsonObject o = c.getAsJsonObject();
            colorImages.put(o.get("id").getAsInt(), genImage(64, 64, new Color(Integer.parseInt(o.get("rgb").getAsString(), 16))));
        }
        int hue = 0;
        for (JsonElement c : arr("item_categories"))
            categoryImages.put(c.getAsJsonObject().get("id").getAsInt(), genImage(160, 160, Color.getHSBColor(hue++ / 7f, .3f, .9f)));
        seed();
    }

    private void seed() {
        Map<String, Long> keys = new HashMap<>();
        long t = now() - 86400;
        for (JsonElement e : arr("official_users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "user_name"), 1);
            u.type = o.get("type").getAsInt();
            u.sex = o.has("sex") ? o.get("sex").getAsInt() : 0;
            u.loginId = str(o, "login_id");
            u.passwordHash = hash(str(o, "password"));
            u.intro = o.has("introduction") ? str(o, "introduction") : "";
            u.avatar = genImage(200, 200, new Color(0x37474F));
            u.created = t;
            keys.put(str(o, "key"), u.id);
        }
        for (JsonElement e : arr("products")) {
            JsonObject o = e.getAsJsonObject();
            Item i = new Item();
            i.id = (int) id();
            i.userId = keys.get(str(o, "owner"));
            i.title = str(o, "title");
            i.brand = str(o, "brand");
            i.subCat = o.get("sub_category").getAsInt();
            i.color = o.get("color").getAsInt();
            i.usual = o.get("usual_price").getAsInt();
            i.reduced = o.get("reduced_price").getAsInt();
            i.productUrl = str(o, "product_url");
            i.description = o.has("description") ? str(o, "description") : "";
            for (JsonElement tag : o.getAsJsonArray("tags")) i.tags.add(tag.getAsString());
            i.image = genImage(480, 600, new Color(Integer.parseInt(colorRgb(i.color), 16)).darker());
            i.created = i.modified = t++;
            items.put(i.id, i);
        }
        for (JsonElement e : arr("collections")) {
            JsonObject o = e.getAsJsonObject();
            Collection c = new Collection();
            c.id = id();
            c.userId = keys.get(str(o, "owner"));
            c.title = o.get("title");
            c.description = o.get("description");
            c.image = genImage(640, 360, new Color(0xF8BBD0));
            c.modified = t++;
            collections.put(c.id, c);
        }
    }

    // ---------------------------------------------------------------- ids, time, helpers

    long id() { return nextId++; }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String fmt(long ts) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(ts).atZone(ZONE));
    }

    static long midnight() { return LocalDate.now(ZONE).atStartOfDay(ZONE).toEpochSecond(); }

    static Map<String, String> defaultNotice() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : NOTICE_KEYS) m.put(k, "1");
        return m;
    }

    String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("coordisnap-stub:" + s).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User newUser(String name, int status) {
        User u = new User();
        u.id = id();
        u.name = name;
        u.status = status;
        u.created = now();
        users.put(u.id, u);
        return u;
    }

    User userByLogin(String loginId) {
        return users.values().stream().filter(u -> loginId.equals(u.loginId)).findFirst().orElse(null);
    }

    String newSession(User u) {
        String t = newToken();
        sessions.put(t, u.id);
        return t;
    }

    // ---------------------------------------------------------------- master data

    JsonArray arr(String key) {
        JsonElement e = master.get(key);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    JsonObject obj(String key) {
        JsonElement e = master.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsJsonObject();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A plain string, or an object of language code -> text: the request language, its base, ja, en, any. */
    static String loc(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return "";
        if (!e.isJsonObject()) return e.getAsString();
        JsonObject o = e.getAsJsonObject();
        String base = lang.contains("-") ? lang.substring(0, lang.indexOf('-')) : lang;
        for (String k : new String[]{lang, base, "ja", "en"}) if (o.has(k)) return o.get(k).getAsString();
        return o.size() == 0 ? "" : o.entrySet().iterator().next().getValue().getAsString();
    }

    JsonObject find(String list, String idKey, int id) {
        for (JsonElement e : arr(list)) if (e.getAsJsonObject().get(idKey).getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    String prefectureName(int id, String lang) {
        JsonObject p = id > 1 ? find("prefectures", "id", id) : null;
        return p == null ? "" : loc(p.get("name"), lang);
    }

    String colorRgb(int id) {
        JsonObject c = find("colors", "id", id);
        return c == null ? "9E9E9E" : c.get("rgb").getAsString();
    }

    /** Main category of a sub-category, 0 if unknown. */
    int mainOf(int sub) {
        for (JsonElement c : arr("item_categories"))
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("subs"))
                if (s.getAsJsonObject().get("id").getAsInt() == sub) return c.getAsJsonObject().get("id").getAsInt();
        return 0;
    }

    String subName(int sub, String lang) {
        for (JsonElement c : arr("item_categories"))
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("subs"))
                if (s.getAsJsonObject().get("id").getAsInt() == sub) return loc(s.getAsJsonObject().get("name"), lang);
        return "";
    }

    long lastInformationId() {
        long max = 0;
        for (JsonElement e : arr("informations")) max = Math.max(max, e.getAsJsonObject().get("id").getAsLong());
        return max;
    }

    // ---------------------------------------------------------------- images

    long addImage(byte[] data) {
        BufferedImage bi;
        try {
            bi = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            bi = null;
        }
        if (bi == null) return -1;
        Img img = new Img();
        img.bytes = data;
        img.mime = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? "image/png" : "image/jpeg";
        img.w = bi.getWidth();
        img.h = bi.getHeight();
        long id = id();
        images.put(id, img);
        return id;
    }

    long genImage(int w, int h, Color c) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        return addImage(encode(bi, "png"));
    }

    static byte[] encode(BufferedImage bi, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(bi, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private long banner = -1;

    /** One generated picture shared by banners whose data-file image is "generated". */
    long genBanner() {
        if (banner < 0) banner = genImage(640, 200, new Color(0xFFCC80));
        return banner;
    }

    static int edge(String size) { return "large".equals(size) ? 1080 : "middle".equals(size) ? 480 : 160; }

    /** Width and height of an image at a size: the longer edge is capped, never enlarged. */
    int[] dims(long id, String size) {
        Img img = images.get(id);
        if (img == null) return new int[]{0, 0};
        double f = Math.min(1, edge(size) / (double) Math.max(img.w, img.h));
        return new int[]{Math.max(1, (int) Math.round(img.w * f)), Math.max(1, (int) Math.round(img.h * f))};
    }

    /** Bytes of an image at a size (the original when no scaling is needed), or null. */
    byte[] imageBytes(long id, String size) {
        Img img = images.get(id);
        if (img == null) return null;
        int[] d = dims(id, size);
        if (d[0] == img.w && d[1] == img.h) return img.bytes;
        return img.scaled.computeIfAbsent(size, k -> {
            try {
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(img.bytes));
                BufferedImage dst = new BufferedImage(d[0], d[1], BufferedImage.TYPE_INT_RGB);
                Graphics2D g = dst.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, d[0], d[1]);
                g.drawImage(src.getScaledInstance(d[0], d[1], java.awt.Image.SCALE_SMOOTH), 0, 0, null);
                g.dispose();
                return encode(dst, "jpg");
            } catch (IOException e) {
                return img.bytes;
            }
        });
    }

    String imageMime(long id, String size) {
        Img img = images.get(id);
        return imageBytes(id, size) == img.bytes ? img.mime : "image/jpeg";
    }

    // ---------------------------------------------------------------- relations and derived values

    boolean follows(long a, long b) { return follows.getOrDefault(a, new LinkedHashMap<>()).containsKey(b); }

    boolean blocks(long a, long b) { return blocks.getOrDefault(a, Set.of()).contains(b); }

    /** True when either user blocks the other; null users never block. */
    boolean blocked(User a, long b) { return a != null && (blocks(a.id, b) || blocks(b, a.id)); }

    /** Users followed by uid, most recent follow first. */
    List<Long> followees(long uid) {
        List<Long> l = new ArrayList<>(follows.getOrDefault(uid, new LinkedHashMap<>()).keySet());
        java.util.Collections.reverse(l);
        return l;
    }

    /** Users following uid, most recent follow first. */
    List<Long> followers(long uid) {
        return follows.entrySet().stream().filter(e -> e.getValue().containsKey(uid))
                .sorted(Comparator.comparing((Map.Entry<Long, LinkedHashMap<Long, Long>> e) -> e.getValue().get(uid)).reversed()
                        .thenComparing(Map.Entry::getKey, Comparator.reverseOrder()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** Coordinates of a user, newest first. */
    List<Coord> coordsOf(long uid, boolean withPrivate) {
        return newest(coords.values().stream().filter(c -> c.userId == uid && (withPrivate || c.status == 1)));
    }

    static List<Coord> newest(java.util.stream.Stream<Coord> s) {
        return s.sorted(Comparator.comparingLong((Coord c) -> c.created).thenComparingLong(c -> c.id).reversed())
                .collect(Collectors.toList());
    }

    int goodsReceived(long uid, long since) {
        int n = 0;
        for (Coord c : coords.values())
            if (c.userId == uid) for (long t : c.goods.values()) if (t >= since) n++;
        return n;
    }

    static int goodsSince(Coord c, long since) {
        int n = 0;
        for (long t : c.goods.values()) if (t >= since) n++;
        return n;
    }

    /** Popularity (API-SPEC §5.4). */
    static double score(Coord c) {
        return goodsSince(c, now() - 7 * 86400) * 3 + c.goods.size() + c.views / 10.0;
    }

    static List<Coord> popular(List<Coord> l) {
        l = new ArrayList<>(l);
        l.sort(Comparator.comparingDouble(Store::score).thenComparingLong(c -> c.created).thenComparingLong(c -> c.id).reversed());
        return l;
    }

    boolean firstPostPeriod(long uid) {
        return coords.values().stream().filter(c -> c.userId == uid).mapToLong(c -> c.created).min()
                .orElse(0) > now() - 30 * 86400;
    }

    static boolean onSale(Item i) { return i.reduced > 0 && i.reduced < i.usual; }

    static int price(Item i) { return onSale(i) ? i.reduced : i.usual; }

    List<Item> products() {
        return items.values().stream().filter(i -> i.productUrl != null && !i.productUrl.isEmpty())
                .sorted(Comparator.comparingLong((Item i) -> i.created).thenComparingInt(i -> i.id).reversed())
                .collect(Collectors.toList());
    }

    int comments(Thread t) {
        return (int) bbsComments.values().stream().filter(c -> c.threadId == t.id && c.status != 8).count();
    }

    /** Public coordinates carrying a collaboration's tag. */
    int picCount(Thread t) {
        if (t.tag == null || t.tag.isEmpty()) return 0;
        return (int) coords.values().stream().filter(c -> c.status == 1 && c.tags.stream().anyMatch(t.tag::equalsIgnoreCase)).count();
    }

    void activity(long recipient, long actor, int type, Long coordId, Long threadId) {
        if (recipient == actor || !users.containsKey(recipient)) return;
        Activity a = new Activity();
        a.id = id();
        a.recipient = recipient;
        a.actor = actor;
        a.type = type;
        a.coordId = coordId;
        a.threadId = threadId;
        a.created = now();
        activities.add(a);
    }

    int unseenActivities(User u) {
        return (int) activities.stream().filter(a -> a.recipient == u.id && a.id > u.lastSeenActivity).count();
    }

    // ---------------------------------------------------------------- deletion (API-SPEC §3)

    void deleteCoord(Coord c) {
        coords.remove(c.id);
        thanks.removeIf(t -> t.coordId == c.id);
        comments.values().removeIf(x -> x.coordId == c.id);
        activities.removeIf(a -> Objects.equals(a.coordId, c.id));
    }

    void deleteItem(Item i) {
        items.remove(i.id);
        for (Coord c : coords.values()) c.itemIds.remove(Integer.valueOf(i.id));
        for (Set<Integer> w : wants.values()) w.remove(i.id);
    }

    void deleteThread(Thread t) {
        threads.remove(t.id);
        bbsComments.values().removeIf(c -> c.threadId == t.id);
        activities.removeIf(a -> Objects.equals(a.threadId, t.id));
    }

    void deleteUser(User u) {
        long id = u.id;
        sessions.values().removeIf(v -> v == id);
        socials.values().removeIf(v -> v == id);
        devices.values().removeIf(d -> Objects.equals(d.userId, id));
        follows.remove(id);
        follows.values().forEach(m -> m.remove(id));
        blocks.remove(id);
        blocks.values().forEach(s -> s.remove(id));
        wants.remove(id);
        for (Coord c : new ArrayList<>(coords.values())) {
            if (c.userId == id) deleteCoord(c);
            else c.goods.remove(id);
        }
        thanks.removeIf(t -> t.likerId == id);
        comments.values().removeIf(c -> c.userId == id);
        for (Item i : new ArrayList<>(items.values())) if (i.userId == id) deleteItem(i);
        for (Thread t : new ArrayList<>(threads.values())) if (t.userId == id) deleteThread(t);
        bbsComments.values().removeIf(c -> c.userId == id);
        bbsComments.values().forEach(c -> c.agreed.remove(id));
        collections.values().removeIf(c -> c.userId == id);
        collections.values().forEach(c -> c.favs.remove(id));
        activities.removeIf(a -> a.recipient == id || a.actor == id);
        users.remove(id);
    }
}
