// Stand-in for the app's backend API server (not reachable here): coordinates, goods, thanks, comments, items, shop, search.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import stub.backend.Store.Comment;
import stub.backend.Store.Coord;
import stub.backend.Store.Item;
import stub.backend.Store.Thanks;
import stub.backend.Store.User;

import static stub.backend.AccountApi.ok;
import static stub.backend.Views.obj;

/** Groups C (coordinates, goods, thanks), D (comments), E (items), F (shop) and G (search). */
final class PostApi {
    private PostApi() { }

    static void register(BackendServer b) {
        // ------------------------------------------------------------ C. coordinates
        b.get("/pic/coordinate/{coordinateId}", r -> {
            Coord c = visible(r, r.id("coordinateId"));
            if (r.me == null || r.me.id != c.userId) c.views++;
            Map<String, Object> d = r.v.detail(c, r.i("good_max", 50));
            d.put("recommendShopItems", recommendShopItems(r, c));
            return obj("coordinate", d, "userDetail", r.v.userInfo(r.s.users.get(c.userId)),
                    "banner", r.v.banner(r.s.obj("detail_banner")), "ad", Views.ad(r.s.obj("detail_ad")));
        });
        b.post("/my-page/upload-pic", r -> {
            User me = r.member();
            JsonObject data = data(r);
            r.check(r.file("image") != null, "画像がありません", "No image");
            Coord c = new Coord();
            c.id = r.s.id();
            c.userId = me.id;
            c.image = r.image("image");
            apply(r, c, data);
            c.created = c.modified = Store.now();
            r.s.coords.put(c.id, c);
            return uploaded(r, c, r.t("投稿しました", "Posted"));
        });
        b.post("/my-page/edit-pic/{coordinateId}", r -> {
            Coord c = r.found(r.s.coords.get(r.id("coordinateId")));
            r.owner(c.userId);
            JsonObject data = data(r);
            if (r.file("image") != null) c.image = r.image("image");
            apply(r, c, data);
            c.modified = Store.now();
            return uploaded(r, c, r.t("編集しました", "Edited"));
        });
        b.post("/my-page/delete-pic", r -> {
            Coord c = r.found(r.s.coords.get(r.id("id")));
            r.owner(c.userId);
            r.s.deleteCoord(c);
            return ok(r, "削除しました", "Deleted");
        });
        b.get("/list/{path}", r -> {
            List<Coord> l;
            switch (r.p("path")) {
                case "new": l = visibleCoords(r); break;
                case "popular": l = Store.popular(visibleCoords(r)); break;
                case "my-good":
                    long me = r.auth().id;
                    l = r.s.coords.values().stream().filter(c -> c.goods.containsKey(me) && (c.status == 1 || c.userId == me))
                            .sorted(Comparator.comparingLong((Coord c) -> c.goods.get(me)).reversed()).collect(Collectors.toList());
                    break;
                case "my-page": l = r.s.coordsOf(r.auth().id, true); break;
                default: throw r.err(404, "見つかりません", "Not found");
            }
            return coordPage(r, l, r.offset(), 20);
        });
        b.get("/list/follower/{path}", r -> {
            User me = r.auth();
            String path = r.p("path");
            if (!path.isEmpty() && !path.equals("user") && !path.equals("brand")) throw r.err(404, "見つかりません", "Not found");
            List<Long> owners = r.s.followees(me.id).stream().filter(id -> {
                User u = r.s.users.get(id);
                return u != null && (path.isEmpty() || path.equals("brand") == (u.type == 3));
            }).collect(Collectors.toList());
            return coordPage(r, visibleCoords(r).stream().filter(c -> owners.contains(c.userId)).collect(Collectors.toList()), r.offset(), 20);
        });
        b.get("/list/user/{userId}", r -> {
            User u = r.user(r.id("userId"));
            List<Coord> l = r.s.coordsOf(u.id, r.me != null && r.me.id == u.id);
            if (r.s.blocked(r.me, u.id)) l = List.of();
            int count = r.i("count", 0);
            return coordPage(r, l, r.offset(), count > 0 ? count : 20);
        });
        b.get("/pic/good/{coordinateId}", r -> {
            User me = r.auth();
            Coord c = visible(r, r.id("coordinateId"));
            r.check(c.userId != me.id, "自分のコーディネートにはグッドできません", "You cannot good your own coordinate");
            if (r.s.blocked(me, c.userId)) throw r.err(403, "グッドできません", "You cannot good this coordinate");
            if (!c.goods.containsKey(me.id)) {
                c.goods.put(me.id, Store.now());
                Thanks t = new Thanks();
                t.id = (int) r.s.id();
                t.coordId = c.id;
                t.ownerId = c.userId;
                t.likerId = me.id;
                t.created = Store.now();
                r.s.thanks.add(t);
                r.s.activity(c.userId, me.id, Store.GOOD, c.id, null);
            }
            return ok(r, "グッドしました", "Good!");
        });
        b.get("/pic/remove-good/{coordinateId}", r -> {
            User me = r.auth();
            Coord c = r.found(r.s.coords.get(r.id("coordinateId")));
            c.goods.remove(me.id);
            r.s.thanks.removeIf(t -> t.coordId == c.id && t.likerId == me.id && !t.done);
            r.s.activities.removeIf(a -> a.type == Store.GOOD && a.actor == me.id && c.id == (a.coordId == null ? 0 : a.coordId));
            return ok(r, "グッドを取り消しました", "Good removed");
        });
        b.get("/pic/good-users-list/{coordinateId}", r -> {
            Coord c = visible(r, r.id("coordinateId"));
            List<Long> givers = new ArrayList<>(c.goods.keySet());
            java.util.Collections.reverse(givers);
            boolean owner = r.me != null && r.me.id == c.userId;
            List<User> users = givers.stream().map(r.s.users::get).filter(u -> u != null).collect(Collectors.toList());
            return Views.page(users, r.offset(), 20, "goodUsers", u -> {
                Thanks t = r.s.thanks.stream().filter(x -> x.coordId == c.id && x.likerId == u.id).findFirst().orElse(null);
                return obj("userData", r.v.userViewCount(u),
                        "thanks", obj("id", t == null ? 0 : t.id, "status", owner && t != null && !t.done ? "yet" : "done"));
            });
        });
        b.get("/thank-you/send/{thanksId}", r -> {
            long id = r.id("thanksId");
            Thanks t = r.found(r.s.thanks.stream().filter(x -> x.id == id).findFirst().orElse(null));
            r.owner(t.ownerId);
            thank(r, t);
            return ok(r, "ありがとうを送りました", "Thank-you sent");
        });
        b.get("/thank-you/send-all/{coordinateId}", r -> {
            Coord c = r.found(r.s.coords.get(r.id("coordinateId")));
            r.owner(c.userId);
            r.s.thanks.stream().filter(t -> t.coordId == c.id).forEach(t -> thank(r, t));
            return ok(r, "みんなにありがとうを送りました", "Thank-you sent to everyone");
        });
        b.get("/thank-you/list/{userId}", r -> {
            r.auth();
            long uid = r.user(r.id("userId")).id;
            Map<Long, Long> latest = new java.util.HashMap<>();
            for (Thanks t : r.s.thanks) if (t.likerId == uid && t.done) latest.merge(t.ownerId, t.thankedAt, Math::max);
            List<User> l = latest.entrySet().stream().sorted(Map.Entry.<Long, Long>comparingByValue().reversed())
                    .map(e -> r.s.users.get(e.getKey())).filter(u -> u != null).collect(Collectors.toList());
            return Views.page(l, r.offset(), 20, "users", r.v::userViewCount);
        });

        // ------------------------------------------------------------ D. comments
        b.post("/pic/comment/{coordinateId}", r -> {
            User me = r.auth();
            Coord c = visible(r, r.id("coordinateId"));
            String text = r.str("comment", "").trim();
            r.check(!text.isEmpty(), "コメントを入力してください", "Please enter a comment");
            r.check(text.length() <= 1000, "コメントが長すぎます", "The comment is too long");
            if (r.s.blocked(me, c.userId)) throw r.err(403, "コメントできません", "You cannot comment here");
            Comment replyTo = r.p("reply_to_comment_id") == null ? null : r.s.comments.get(r.id("reply_to_comment_id"));
            Comment x = new Comment();
            x.id = r.s.id();
            x.coordId = c.id;
            x.userId = me.id;
            x.text = text;
            x.created = Store.now();
            x.replyTo = replyTo != null && replyTo.coordId == c.id ? replyTo.id : null;
            r.s.comments.put(x.id, x);
            r.s.activity(c.userId, me.id, Store.COMMENT, c.id, null);
            if (x.replyTo != null && (replyTo.userId != c.userId || me.id == c.userId))
                r.s.activity(replyTo.userId, me.id, Store.REPLY_COMMENT, c.id, null);
            return obj("message", r.t("コメントしました", "Comment posted"), "comment", r.v.comment(x));
        });
        b.post("/pic/delete-comment/{coordinateId}", r -> {
            User me = r.auth();
            Comment x = r.found(r.s.comments.get(r.id("comment_id")));
            Coord c = r.found(r.s.coords.get(r.id("coordinateId")));
            r.check(x.coordId == c.id, "コメントが見つかりません", "Comment not found");
            if (me.id != x.userId && me.id != c.userId) throw r.err(403, "権限がありません", "Not allowed");
            r.s.comments.remove(x.id);
            return ok(r, "コメントを削除しました", "Comment deleted");
        });

        // ------------------------------------------------------------ E. items
        b.get("/items/mine", r -> {
            long me = r.auth().id;
            int main = r.i("item_main_category_id", 0);
            return itemPage(r, items(r, i -> i.userId == me && (main <= 0 || r.s.mainOf(i.subCat) == main)), r.offset());
        });
        b.get("/user/items", r -> {
            long uid = r.user(r.id("id")).id;
            return itemPage(r, items(r, i -> i.userId == uid), r.offset());
        });
        b.get("/user/item-main-categories-count/{userId}", r -> {
            r.auth();
            long uid = r.user(r.id("userId")).id;
            List<Object> rows = new ArrayList<>();
            for (JsonElement e : r.s.arr("item_categories")) {
                JsonObject o = e.getAsJsonObject();
                int id = o.get("id").getAsInt();
                List<Object> subs = new ArrayList<>();
                for (JsonElement x : o.getAsJsonArray("subs"))
                    subs.add(obj("id", x.getAsJsonObject().get("id").getAsInt(), "name", Store.loc(x.getAsJsonObject().get("name"), r.lang),
                            "itemMainCategoryId", id));
                rows.add(obj("id", id, "name", Store.loc(o.get("name"), r.lang), "image", r.v.imageUrl(r.s.categoryImages.get(id), "small"),
                        "itemSubCategories", subs,
                        "count", (int) r.s.items.values().stream().filter(i -> i.userId == uid && r.s.mainOf(i.subCat) == id).count()));
            }
            return obj("itemMainCategories", rows);
        });
        b.post("/items/post", r -> {
            User me = r.member();
            Item i = new Item();
            i.userId = me.id;
            applyItem(r, i);
            i.id = (int) r.s.id();
            i.created = i.modified = Store.now();
            r.s.items.put(i.id, i);
            return obj("item", r.v.item(i));
        });
        b.post("/items/put/{itemId}", r -> {
            Item i = r.found(r.s.items.get((int) r.id("itemId")));
            r.owner(i.userId);
            if ("true".equals(r.p("image_delete"))) i.image = null;
            applyItem(r, i);
            i.modified = Store.now();
            return obj("item", r.v.item(i));
        });
        b.post("/items/delete", r -> {
            Item i = r.found(r.s.items.get((int) r.id("id")));
            r.owner(i.userId);
            r.s.deleteItem(i);
            return ok(r, "削除しました", "Deleted");
        });
        b.get("/items/get/{itemId}", r -> obj("item", r.v.itemWithCoords(r.found(r.s.items.get((int) r.id("itemId"))))));
        b.get("/items/coordinates/{itemId}", r -> {
            int id = r.found(r.s.items.get((int) r.id("itemId"))).id;
            return coordPage(r, visibleCoords(r).stream().filter(c -> c.itemIds.contains(id)).collect(Collectors.toList()), r.offset(), 20);
        });
        b.get("/items/for-sale", r -> {
            List<Item> l = r.s.products().stream().filter(i -> r.i("sale_items_only", 0) != 1 || Store.onSale(i)).collect(Collectors.toList());
            return Views.page(l, r.offset(), 20, "items", r.v::item);
        });
        b.post("/shop/want", r -> {
            User me = r.auth();
            r.s.wants.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(r.found(r.s.items.get((int) r.id("id"))).id);
            return ok(r, "欲しいものリストに追加しました", "Added to your wish list");
        });
        b.post("/shop/remove-want", r -> {
            User me = r.auth();
            r.s.wants.getOrDefault(me.id, new LinkedHashSet<>()).remove((int) r.id("id"));
            return ok(r, "欲しいものリストから削除しました", "Removed from your wish list");
        });

        // ------------------------------------------------------------ F. shop
        b.get("/shop/home", r -> {
            List<Object> contents = new ArrayList<>();
            for (JsonElement e : r.s.arr("shop_banners")) {
                JsonObject o = e.getAsJsonObject();
                contents.add(obj("title", Store.loc(o.get("title"), r.lang), "type", 5, "banner", r.v.banner(o)));
            }
            addSection(r, contents, r.t("新着アイテム", "New arrivals"), "new");
            addSection(r, contents, r.t("セール", "Sale"), "sale", "on_sale", "1");
            for (JsonElement e : r.s.arr("item_categories")) {
                JsonObject o = e.getAsJsonObject();
                addSection(r, contents, Store.loc(o.get("name"), r.lang), "search", "item_main_category_id", o.get("id").getAsString());
            }
            return obj("offset", 0, "contents", contents);
        });
        b.get("/shop/search-count", r -> obj("count", shopSearch(r, "search", r.all()).size()));
        b.get("/shop/add-history", r -> {
            Item i = r.found(r.s.items.get((int) r.id("id")));
            r.s.shopHistory.add(new long[]{r.me == null ? 0 : r.me.id, i.id, Store.now()});
            return ok(r, "OK", "OK");
        });
        b.get("/shop/{path}", r -> {
            String path = r.p("path");
            if (!path.equals("new") && !path.equals("sale") && !path.equals("search")) throw r.err(404, "見つかりません", "Not found");
            Map<String, Object> m = Views.page(shopSearch(r, path, r.all()), r.offset(), 20, "items", r.v::item);
            if (path.equals("search")) m.put("contents", List.of());
            return m;
        });

        // ------------------------------------------------------------ G. search
        b.get("/list/conditions", r -> {
            List<Coord> l = visibleCoords(r).stream().filter(c -> matches(r, c, r.all())).collect(Collectors.toList());
            return coordPage(r, "popular_rate".equals(r.p("order")) ? Store.popular(l) : l, r.offset(), 20);
        });
        b.get("/list/count-by-conditions", r -> obj("count", (int) visibleCoords(r).stream().filter(c -> matches(r, c, r.all())).count()));
        b.get("/user/search", r -> {
            String word = r.str("word", "").trim().toLowerCase();
            int pref = r.i("prefecture", 0), sex = r.i("sex", 0);
            List<User> l = AccountApi.listable(r).stream()
                    .filter(u -> u.name.toLowerCase().contains(word) && (pref <= 1 || u.prefectureId == pref) && (sex == 0 || u.sex == sex))
                    .sorted(Comparator.comparingInt((User u) -> r.s.followers(u.id).size()).reversed().thenComparingLong(u -> u.id))
                    .collect(Collectors.toList());
            return Views.page(l, r.offset(), 20, "users", u -> r.v.userWithCoords(u, 4));
        });
        b.get("/keyword/suggest", r -> {
            String word = r.str("word", "").trim().toLowerCase();
            Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            if (!word.isEmpty()) {
                for (Coord c : r.s.coords.values()) if (c.status == 1) for (String t : c.tags) counts.merge(t, 1, Integer::sum);
                for (Item i : r.s.items.values()) for (String t : i.tags) counts.merge(t, 1, Integer::sum);
            }
            List<String> l = counts.entrySet().stream().filter(e -> e.getKey().toLowerCase().contains(word))
                    .sorted(Comparator.comparing((Map.Entry<String, Integer> e) -> !e.getKey().toLowerCase().startsWith(word))
                            .thenComparing(Map.Entry::getValue, Comparator.reverseOrder()))
                    .map(Map.Entry::getKey).limit(10).collect(Collectors.toList());
            return obj("keywords", l);
        });
        FeedApi.register(b);
    }

    // ---------------------------------------------------------------- helpers

    /** A coordinate the caller may see: public, or private/warned to its owner. */
    static Coord visible(Req r, long id) {
        Coord c = r.s.coords.get(id);
        if (c == null || c.status == 2 && (r.me == null || r.me.id != c.userId)) throw r.err(404, "見つかりません", "Not found");
        return c;
    }

    /** Public coordinates whose owner is in no block with the caller, newest first. */
    static List<Coord> visibleCoords(Req r) {
        return Store.newest(r.s.coords.values().stream().filter(c -> c.status == 1 && !r.s.blocked(r.me, c.userId)));
    }

    static Map<String, Object> coordPage(Req r, List<Coord> l, int offset, int size) {
        Map<String, Object> m = Views.page(l, offset, size, "coordinates", r.v::coord);
        m.put("ad", Views.ad(r.s.obj("grid_ad")));
        return m;
    }

    private static JsonObject data(Req r) {
        try {
            return JsonParser.parseString(r.str("data", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw r.err(400, "投稿データが不正です", "Invalid post data");
        }
    }

    private static void apply(Req r, Coord c, JsonObject d) {
        c.description = d.has("description") && !d.get("description").isJsonNull() ? d.get("description").getAsString() : "";
        c.tags = new ArrayList<>();
        if (d.has("tags") && d.get("tags").isJsonArray())
            for (JsonElement t : d.getAsJsonArray("tags")) {
                String tag = t.isJsonNull() ? "" : t.getAsString().trim();
                if (!tag.isEmpty() && c.tags.stream().noneMatch(tag::equalsIgnoreCase)) c.tags.add(tag);
            }
        c.itemIds = new ArrayList<>();
        if (d.has("item_ids") && d.get("item_ids").isJsonArray())
            for (JsonElement e : d.getAsJsonArray("item_ids")) {
                Item i = r.s.items.get(e.getAsInt());
                if (i != null && i.userId == c.userId && !c.itemIds.contains(i.id)) c.itemIds.add(i.id);
            }
        int status = d.has("status") ? d.get("status").getAsInt() : 1;
        if (c.status != 4) c.status = status == 2 ? 2 : 1;
    }

    private static Map<String, Object> uploaded(Req r, Coord c, String message) {
        String url = r.v.web("coordinate/" + c.id), name = r.s.users.get(c.userId).name;
        String text = (c.description.isEmpty() ? "" : c.description + " ") + url;
        return obj("message", message,
                "facebookShare", obj("shareUrl", url, "picUrl", r.v.imageUrl(c.image, "large"),
                        "title", r.t(name + "さんのコーディネート", name + "'s coordinate"), "caption", "CoordiSnap", "text", c.description),
                "twitterShare", obj("text", text));
    }

    private static void thank(Req r, Thanks t) {
        if (t.done) return;
        t.done = true;
        t.thankedAt = Store.now();
        r.s.activity(t.likerId, t.ownerId, Store.THANK_YOU, t.coordId, null);
    }

    private static List<Item> items(Req r, java.util.function.Predicate<Item> p) {
        return r.s.items.values().stream().filter(p)
                .sorted(Comparator.comparingLong((Item i) -> i.created).thenComparingInt(i -> i.id).reversed()).collect(Collectors.toList());
    }

    private static Map<String, Object> itemPage(Req r, List<Item> l, int offset) {
        return Views.page(l, offset, 20, "items", r.v::item);
    }

    private static void applyItem(Req r, Item i) {
        int sub = r.i("item_sub_category_id", i.subCat);
        r.check(r.s.mainOf(sub) != 0, "カテゴリーを選択してください", "Please choose a category");
        i.subCat = sub;
        int color = r.i("color_id", i.color);
        r.check(color == 0 || r.s.find("colors", "id", color) != null, "色が不正です", "Invalid color");
        i.color = color;
        if (r.p("brand") != null) i.brand = r.p("brand").trim();
        if (r.p("description") != null) i.description = r.p("description");
        if (r.form.keySet().stream().anyMatch(k -> k.startsWith("item_tags[")) || r.p("description") != null) {
            TreeMap<Integer, String> tags = new TreeMap<>();
            r.form.forEach((k, val) -> {
                if (k.matches("item_tags\\[\\d+]")) tags.put(Integer.parseInt(k.replaceAll("\\D", "")), val.trim());
            });
            i.tags = tags.values().stream().filter(t -> !t.isEmpty()).distinct().collect(Collectors.toList());
        }
        if (r.file("image") != null) i.image = r.image("image");
    }

    static int num(Map<String, String> q, String k) {
        try {
            String x = q.get(k);
            return x == null || x.trim().isEmpty() ? 0 : Integer.parseInt(x.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Every word occurs (case-insensitive) in the text. */
    static boolean words(String query, String text) {
        if (query == null || query.trim().isEmpty()) return true;
        String t = text.toLowerCase();
        for (String w : query.trim().toLowerCase().split("\\s+")) if (!t.contains(w)) return false;
        return true;
    }

    /** Coordinate search conditions (API-SPEC §5.5); 0 or empty means unset. */
    static boolean matches(Req r, Coord c, Map<String, String> q) {
        User owner = r.s.users.get(c.userId);
        List<Item> its = c.itemIds.stream().map(r.s.items::get).filter(i -> i != null).collect(Collectors.toList());
        StringBuilder text = new StringBuilder(c.description).append(' ').append(owner.name);
        c.tags.forEach(t -> text.append(' ').append(t));
        its.forEach(i -> text.append(' ').append(i.brand).append(' ').append(i.title));
        if (!words(q.get("text"), text.toString())) return false;
        String tag = q.getOrDefault("tags", "").trim(), brand = q.getOrDefault("item_brand", "").trim();
        if (!tag.isEmpty() && c.tags.stream().noneMatch(tag::equalsIgnoreCase)) return false;
        if (!brand.isEmpty() && its.stream().noneMatch(i -> i.brand.equalsIgnoreCase(brand))) return false;
        int main = num(q, "item_main_category_id"), sub = num(q, "item_sub_category_id"), color = num(q, "item_color_id");
        if (main > 0 && its.stream().noneMatch(i -> r.s.mainOf(i.subCat) == main)) return false;
        if (sub > 0 && its.stream().noneMatch(i -> i.subCat == sub)) return false;
        if (color > 0 && its.stream().noneMatch(i -> i.color == color)) return false;
        int sex = num(q, "sex"), h = num(q, "height"), pref = num(q, "prefecture_id"), ch = num(q, "channel");
        if (sex > 0 && owner.sex != sex) return false;
        if (h > 0 && !(h <= 140 ? owner.height > 0 && owner.height <= 140 : h >= 181 ? owner.height >= 181
                : owner.height >= h && owner.height <= h + 4)) return false;
        if (pref > 1 && owner.prefectureId != pref) return false;
        if (ch > 0 && !matches(r, c, channelFilter(r, ch))) return false;
        if (num(q, "age_range_search") == 1) {
            if (r.me == null || r.me.birthday.isEmpty() || owner.birthday.isEmpty()) return false;
            LocalDate today = LocalDate.now(Store.ZONE);
            int mine = Period.between(LocalDate.parse(r.me.birthday), today).getYears() / 5;
            if (Period.between(LocalDate.parse(owner.birthday), today).getYears() / 5 != mine) return false;
        }
        return true;
    }

    /** The server-side filter of a channel from the data file, as search conditions. */
    static Map<String, String> channelFilter(Req r, int channel) {
        Map<String, String> m = new java.util.HashMap<>();
        JsonObject ch = r.s.find("channels", "channel", channel);
        if (ch != null && ch.has("filter"))
            ch.getAsJsonObject("filter").entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
        return m;
    }

    /** Shop search over the product catalogue (API-SPEC F2). */
    static List<Item> shopSearch(Req r, String path, Map<String, String> q) {
        int from = num(q, "price_from"), to = num(q, "price_to"), main = num(q, "item_main_category_id"),
                sub = num(q, "item_sub_category_id"), color = num(q, "item_color_id"), order = num(q, "order");
        String brand = q.getOrDefault("item_brand", "").trim();
        boolean sale = path.equals("sale") || num(q, "on_sale") == 1;
        List<Item> l = r.s.products().stream().filter(i -> (!sale || Store.onSale(i))
                && words(q.get("text"), i.title + " " + i.brand + " " + i.description + " " + String.join(" ", i.tags) + " " + r.s.subName(i.subCat, r.lang))
                && (brand.isEmpty() || i.brand.equalsIgnoreCase(brand)) && (main <= 0 || r.s.mainOf(i.subCat) == main)
                && (sub <= 0 || i.subCat == sub) && (color <= 0 || i.color == color)
                && (from <= 0 || Store.price(i) >= from) && (to <= 0 || Store.price(i) <= to)).collect(Collectors.toList());
        if (order == 2) l.sort(Comparator.comparingLong((Item i) -> r.s.wants.values().stream().filter(w -> w.contains(i.id)).count()
                + r.s.coords.values().stream().filter(c -> c.itemIds.contains(i.id)).count()).reversed());
        if (order == 3) l.sort(Comparator.comparingInt(Store::price));
        if (order == 4) l.sort(Comparator.comparingInt(Store::price).reversed());
        return l;
    }

    /** A shop section (ShopItem type 16) with up to 3 products and its "see more" link; none when empty. */
    static void addSection(Req r, List<Object> into, String title, String path, String... param) {
        Map<String, String> q = new java.util.HashMap<>();
        List<Object> params = new ArrayList<>();
        for (int k = 0; k < param.length; k += 2) {
            q.put(param[k], param[k + 1]);
            params.add(obj("key", param[k], "value", param[k + 1]));
        }
        List<Item> l = shopSearch(r, path, q);
        if (!l.isEmpty())
            into.add(obj("title", title, "type", 16, "items", l.stream().limit(3).map(r.v::item).collect(Collectors.toList()),
                    "api", obj("path", path, "param", params)));
    }

    /** Products of the main categories of the coordinate's items (else the newest products). */
    private static List<Object> recommendShopItems(Req r, Coord c) {
        List<Object> l = new ArrayList<>();
        Item first = c.itemIds.stream().map(r.s.items::get).filter(i -> i != null).findFirst().orElse(null);
        if (first != null) addSection(r, l, r.t("関連アイテム", "Related items"), "search", "item_main_category_id", String.valueOf(r.s.mainOf(first.subCat)));
        if (l.isEmpty()) addSection(r, l, r.t("新着アイテム", "New arrivals"), "new");
        return l;
    }
}
