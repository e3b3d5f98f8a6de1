// Stand-in for the app's backend API server (not reachable here): JSON views of the stored entities, relative to the caller.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import stub.backend.Store.Activity;
import stub.backend.Store.BbsComment;
import stub.backend.Store.Coord;
import stub.backend.Store.Item;
import stub.backend.Store.Thread;
import stub.backend.Store.User;

/**
 * Views are maps keyed by the app's Java field names (camelCase or snake_case as declared); {@link #toJson} turns
 * the keys into the wire names with one switch, Gson's LOWER_CASE_WITH_UNDERSCORES (default) or IDENTITY
 * (system property stub.backend.naming=identity). Null values are left out.
 */
final class Views {
    static final boolean SNAKE = !"identity".equals(System.getProperty("stub.backend.naming"));
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store s;
    final User me;
    final String lang, base;

    Views(Store s, User me, String lang, String base) {
        this.s = s;
        this.me = me;
        this.lang = lang;
        this.base = base;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String name(String k) {
        if (!SNAKE) return k;
        StringBuilder sb = new StringBuilder();
        for (char c : k.toCharArray()) {
            if (Character.isUpperCase(c)) {
                if (sb.length() > 0) sb.append('_');
                sb.append(Character.toLowerCase(c));
            } else sb.append(c);
        }
        return sb.toString();
    }

    static JsonElement tree(Object o) {
        if (o == null) return JsonNull.INSTANCE;
        if (o instanceof JsonElement) return (JsonElement) o;
        if (o instanceof Map) {
            JsonObject j = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                if (e.getValue() != null) j.add(name(String.valueOf(e.getKey())), tree(e.getValue()));
            return j;
        }
        if (o instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object x : (Iterable<?>) o) a.add(tree(x));
            return a;
        }
        if (o instanceof Number) return new JsonPrimitive((Number) o);
        if (o instanceof Boolean) return new JsonPrimitive((Boolean) o);
        return new JsonPrimitive(String.valueOf(o));
    }

    static String toJson(Object o) { return GSON.toJson(tree(o)); }

    /** One page of rows (API-SPEC §1.7): page = max(offset, 1); next offset = page + 1 while rows remain, else 0. */
    static <T> Map<String, Object> page(List<T> rows, int offset, int size, String key, Function<T, Object> view) {
        int page = Math.max(offset, 1), from = Math.min((page - 1) * size, rows.size()), to = Math.min(from + size, rows.size());
        List<Object> out = rows.subList(from, to).stream().map(view).collect(Collectors.toList());
        return obj("offset", to < rows.size() ? page + 1 : 0, key, out);
    }

    // ---------------------------------------------------------------- images and URLs

    String imageUrl(long id, String size) { return base + "/images/" + id + "/" + size + ".jpg"; }

    String web(String path) { return base + "/web/" + path; }

    Map<String, Object> thumb(long id, String size) {
        int[] d = s.dims(id, size);
        return obj("url", imageUrl(id, size), "width", d[0], "height", d[1]);
    }

    Map<String, Object> thumbs(Long id) {
        if (id == null) return null;
        return obj("large", thumb(id, "large"), "middle", thumb(id, "middle"), "small", thumb(id, "small"));
    }

    // ---------------------------------------------------------------- users

    Map<String, Object> user(User u) {
        long avatar = u.avatar != null ? u.avatar : s.defaultAvatar;
        return obj("userId", u.id, "userName", u.name, "thumbnail", imageUrl(avatar, "middle"),
                "large_thumbnail", imageUrl(avatar, "large"), "small_thumbnail", imageUrl(avatar, "small"),
                "header", u.header == null ? null : thumb(u.header, "large"), "status", u.status, "type", u.type,
                "sex", u.sex, "height", u.height, "birthday", u.birthday, "prefecture", s.prefectureName(u.prefectureId, lang),
                "introduction", u.intro, "firstPostPeriod", s.firstPostPeriod(u.id) ? 1 : 0,
                "isDisplayMessage", u.status != 3, "facebookPageUrl", u.fbPage, "facebookMessengerUrl", "",
                "language", u.language);
    }

    Map<String, Object> count(User u) {
        boolean self = me != null && me.id == u.id;
        List<Coord> mine = s.coordsOf(u.id, true);
        return obj("coordinate", (int) mine.stream().filter(c -> self || c.status == 1).count(),
                "good", s.goodsReceived(u.id, 0), "view", mine.stream().mapToInt(c -> c.views).sum(),
                "follower", s.followers(u.id).size(), "followee", s.followees(u.id).size(),
                "item", (int) s.items.values().stream().filter(i -> i.userId == u.id).count());
    }

    Map<String, Object> today(User u) {
        long mid = Store.midnight();
        return obj("good", s.goodsReceived(u.id, mid),
                "thankYou", (int) s.thanks.stream().filter(t -> t.likerId == u.id && t.done && t.thankedAt >= mid).count());
    }

    Map<String, Object> userViewCount(User u) { return obj("user", user(u), "count", count(u), "today", today(u)); }

    Map<String, Object> userInfo(User u) {
        Map<String, Object> m = userViewCount(u);
        long avatar = u.avatar != null ? u.avatar : s.defaultAvatar;
        boolean self = me != null && me.id == u.id;
        m.put("followStatus", self ? "self" : me != null && s.follows(me.id, u.id) ? "following" : "not_following");
        m.put("blockStatus", me != null && s.blocks(me.id, u.id) ? "blocking" : "not_blocking");
        m.put("profile_thumbnail", imageUrl(avatar, "large"));
        m.put("url", u.url);
        m.put("webUrl", web("user/" + u.id));
        if (self) m.put("followChannels", defaultChannels());
        return m;
    }

    /** UserViewCountAndCoordinates: a user card with up to n newest public coordinates. */
    Map<String, Object> userWithCoords(User u, int n) {
        Map<String, Object> m = userInfo(u);
        m.put("coordinates", s.coordsOf(u.id, false).stream().limit(n).map(this::coord).collect(Collectors.toList()));
        return m;
    }

    Map<String, Object> loginInfo(User u, String token) {
        Map<String, Object> m = new Views(s, u, lang, base).userInfo(u);
        m.put("token", token);
        m.put("lastInfomationId", s.lastInformationId());
        m.put("hasActivities", s.unseenActivities(u));
        return m;
    }

    // ---------------------------------------------------------------- coordinates

    Map<String, Object> coord(Coord c) {
        boolean owner = me != null && me.id == c.userId;
        String good = me == null ? "disable" : owner ? "mine" : c.goods.containsKey(me.id) ? "done" : "enable";
        boolean thankable = owner && s.thanks.stream().anyMatch(t -> t.coordId == c.id && !t.done);
        boolean sale = c.itemIds.stream().map(s.items::get).anyMatch(i -> i != null && Store.onSale(i));
        return obj("coordinateId", c.id, "user", user(s.users.get(c.userId)), "thumbnail", thumbs(c.image),
                "dispCount", c.views, "goodCount", c.goods.size(), "goodStatus", good, "status", c.status,
                "onSale", sale ? 1 : 0, "thankYouButton", thankable, "description", c.description,
                "created", Store.fmt(c.created), "createdTs", c.created,
                "todayGoodCount", Store.goodsSince(c, Store.midnight()), "url", web("coordinate/" + c.id));
    }

    Map<String, Object> detail(Coord c, int goodMax) {
        Map<String, Object> m = coord(c);
        m.put("tags", c.tags);
        m.put("comments", s.comments.values().stream().filter(x -> x.coordId == c.id && !s.blocked(me, x.userId))
                .sorted((a, b) -> Long.compare(b.id, a.id)).map(this::comment).collect(Collectors.toList()));
        m.put("items", c.itemIds.stream().map(s.items::get).filter(i -> i != null).map(this::item).collect(Collectors.toList()));
        List<Long> givers = new ArrayList<>(c.goods.keySet());
        java.util.Collections.reverse(givers);
        m.put("good", givers.stream().limit(goodMax).map(s.users::get).filter(u -> u != null).map(this::user)
                .collect(Collectors.toList()));
        return m;
    }

    Map<String, Object> comment(Store.Comment c) {
        return obj("commentId", c.id, "user", user(s.users.get(c.userId)), "comment", c.text,
                "created", Store.fmt(c.created), "createdTs", c.created);
    }

    // ---------------------------------------------------------------- items

    /** CoordinateItemDetail (a superset of CoordinateItem). */
    Map<String, Object> item(Item i) {
        int count = (int) s.coords.values().stream().filter(c -> c.status == 1 && c.itemIds.contains(i.id)).count();
        List<Object> tags = new ArrayList<>();
        for (int k = 0; k < i.tags.size(); k++) tags.add(obj("id", (long) i.id * 100 + k, "itemId", (long) i.id, "tag", i.tags.get(k)));
        String title = i.title.isEmpty() ? s.subName(i.subCat, lang) : i.title;
        return obj("id", i.id, "title", title, "description", i.description, "brand", i.brand, "colorId", i.color,
                "thumbnail", thumbs(i.image), "status", "1", "usualPrice", i.usual, "reducedPrice", i.reduced,
                "itemSubCategoryId", i.subCat, "productUrl", resolve(i.productUrl), "created", Store.fmt(i.created),
                "modifiled", Store.fmt(i.modified), "wanted", me != null && s.wants.getOrDefault(me.id, java.util.Set.of()).contains(i.id),
                "user", user(s.users.get(i.userId)), "createdTs", i.created, "modifiedTs", i.modified,
                "coordinatesCount", count, "outfitsCount", count, "itemTags", tags);
    }

    Map<String, Object> itemWithCoords(Item i) {
        Map<String, Object> m = item(i);
        m.put("coordinates", Store.newest(s.coords.values().stream().filter(c -> c.status == 1 && c.itemIds.contains(i.id)))
                .stream().limit(20).map(this::coord).collect(Collectors.toList()));
        return m;
    }

    // ---------------------------------------------------------------- community, collections, activity

    Map<String, Object> thread(Thread t) {
        return obj("id", t.id, "categoryId", t.category, "title", t.title, "body", t.body, "tag", t.tag, "urgent", t.urgent,
                "commentCount", s.comments(t), "picCount", s.picCount(t), "thumbnail", thumbs(t.image),
                "user", user(s.users.get(t.userId)), "created", Store.fmt(t.created), "modified", Store.fmt(t.modified),
                "createdTs", t.created, "modifiedTs", t.modified);
    }

    Map<String, Object> bbsComment(BbsComment c) {
        boolean deleted = c.status == 8;
        return obj("id", c.id, "body", deleted ? "" : c.body, "user", user(s.users.get(c.userId)),
                "thumbnail", deleted ? null : thumbs(c.image), "agreeCount", c.agreed.size(),
                "isAgreed", me != null && c.agreed.contains(me.id), "isMine", me != null && me.id == c.userId,
                "urgent", c.urgent, "status", c.status, "created", Store.fmt(c.created), "createdTs", c.created);
    }

    Map<String, Object> collection(Store.Collection c) {
        return obj("title", Store.loc(c.title, lang), "description", Store.loc(c.description, lang),
                "user", user(s.users.get(c.userId)), "viewCount", c.views, "favoriteCount", c.favs.size(),
                "thumbnail", thumbs(c.image), "url", web("collection/" + c.id), "modified", Store.fmt(c.modified),
                "modifiedTs", c.modified);
    }

    Map<String, Object> activity(Activity a) {
        Coord c = a.coordId == null ? null : s.coords.get(a.coordId);
        Thread t = a.threadId == null ? null : s.threads.get(a.threadId);
        return obj("activity_id", String.valueOf(a.id), "type", a.type, "user", user(s.users.get(a.actor)),
                "coordinate", c == null ? null : coord(c), "bbsThread", t == null ? null : thread(t),
                "comment_count", c != null ? (int) s.comments.values().stream().filter(x -> x.coordId == c.id).count()
                        : t != null ? s.comments(t) : 0,
                "agree_count", 0, "otherCount", 0, "thank_you", a.type == Store.THANK_YOU ? 1 : 0, "count", 1,
                "created", Store.fmt(a.created), "createdTs", a.created);
    }

    // ---------------------------------------------------------------- master data

    Map<String, Object> channel(JsonObject ch) {
        return obj("channel", ch.get("channel").getAsInt(), "title", Store.loc(ch.get("title"), lang),
                "subTitle", Store.loc(ch.get("sub_title"), lang), "text", Store.loc(ch.get("text"), lang),
                "defaultHome", ch.has("default_home") && ch.get("default_home").getAsBoolean());
    }

    List<Object> defaultChannels() {
        List<Object> l = new ArrayList<>();
        for (JsonElement e : s.arr("channels"))
            if (e.getAsJsonObject().has("default_home") && e.getAsJsonObject().get("default_home").getAsBoolean())
                l.add(channel(e.getAsJsonObject()));
        return l;
    }

    /** A banner of the data file: {image: url or "generated", url, fallback}. */
    Map<String, Object> banner(JsonObject b) {
        if (b == null) return null;
        return obj("image", resolve(Store.str(b, "image")), "url", resolve(Store.str(b, "url")),
                "fallback", resolve(Store.str(b, "fallback")), "width", 640, "heitght", 200);
    }

    /** An ad slot of the data file ({ad_style, ad_unit_id, ad_size_type, five_app_id, five_slot_id}), for the app's ad SDKs to fill. */
    static Map<String, Object> ad(JsonObject a) {
        if (a == null) return null;
        return obj("adStyle", a.get("ad_style").getAsInt(), "adUnitId", Store.str(a, "ad_unit_id"),
                "adSizeType", a.has("ad_size_type") ? a.get("ad_size_type").getAsInt() : null,
                "fiveAppId", Store.str(a, "five_app_id"), "fiveSlotId", Store.str(a, "five_slot_id"));
    }

    /** "{base}" in the data file stands for this server's public address; "generated" for a generated picture. */
    String resolve(String x) {
        if (x == null) return null;
        if (x.equals("generated")) return imageUrl(s.genBanner(), "large");
        return x.replace("http://{base}", base).replace("{base}", base);
    }
}
