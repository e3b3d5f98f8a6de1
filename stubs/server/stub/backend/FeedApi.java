// Stand-in for the app's backend API server (not reachable here): the home feed (custom-feed), built from stored data.
package stub.backend;

import com.google.gson.JsonElement;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import stub.backend.Store.Coord;
import stub.backend.Store.Item;
import stub.backend.Store.User;

import static stub.backend.Views.obj;

/** Group K: GET /custom-feed?v=3&channel=&offset= (API-SPEC §5.6). */
final class FeedApi {
    static final int USERS = 2, PICKUP = 4, BANNER = 5, OFFICIAL_BRANDS_LIST = 6, COMMUNITY = 7, SEARCH_TEXTS = 10, AREAS = 11,
            PICKUP_OTHER = 12, BRAND_COORDINATE = 13, COLLECTION = 14, ITEM = 16, PERSONALIZE_USERS = 17;
    private static final int PAGE = 10;

    private FeedApi() { }

    static void register(BackendServer b) {
        b.get("/custom-feed", r -> {
            int page = Math.max(r.offset(), 1);
            Map<String, String> filter = PostApi.channelFilter(r, r.i("channel", 0));
            List<Coord> ranked = Store.popular(PostApi.visibleCoords(r).stream().filter(c -> PostApi.matches(r, c, filter))
                    .collect(Collectors.toList()));
            List<Object> cards = new ArrayList<>();
            if (page == 1) firstPage(r, filter, ranked, cards);
            int from = Math.min(1 + (page - 2) * PAGE, ranked.size()), to = Math.min(1 + (page - 1) * PAGE, ranked.size());
            if (page > 1) for (Coord c : ranked.subList(from, to)) cards.add(pickup(r, PICKUP_OTHER, c));
            return obj("offset", to < ranked.size() ? page + 1 : 0, "recommends", cards);
        });
    }

    private static Map<String, Object> card(int type, String title, String subTitle, Object id) {
        return obj("type", type, "title", title, "subTitle", subTitle, "trackingCode", type + "-" + id, "createdTs", Store.now());
    }

    private static Map<String, Object> pickup(Req r, int type, Coord c) {
        User owner = r.s.users.get(c.userId);
        Map<String, Object> m = card(type, owner.name, type == PICKUP ? r.t("今日のピックアップ", "Today's pick") : "", c.id);
        m.put("coordinate", r.v.coord(c));
        m.put("user", r.v.userInfo(owner));
        return m;
    }

    /** Users of the channel: its filter's sex / prefecture, if any. */
    private static boolean inChannel(User u, Map<String, String> filter) {
        int sex = PostApi.num(filter, "sex"), pref = PostApi.num(filter, "prefecture_id");
        return (sex == 0 || u.sex == sex) && (pref <= 1 || u.prefectureId == pref);
    }

    private static void firstPage(Req r, Map<String, String> filter, List<Coord> ranked, List<Object> cards) {
        Store s = r.s;
        if (!ranked.isEmpty()) cards.add(pickup(r, PICKUP, ranked.get(0)));

        List<User> people = (r.me != null ? s.followees(r.me.id).stream().map(s.users::get).collect(Collectors.toList())
                : AccountApi.pickupUsers(r)).stream()
                .filter(u -> u != null && inChannel(u, filter) && !s.coordsOf(u.id, false).isEmpty()).limit(4).collect(Collectors.toList());
        if (!people.isEmpty()) {
            Map<String, Object> m = card(USERS, r.me != null ? r.t("フォロー中のユーザー", "People you follow") : r.t("注目のユーザー", "Featured users"), "", "users");
            m.put("recommendedUsers", people.stream().map(u -> {
                Map<String, Object> x = r.v.userInfo(u);
                Map<String, Object> user = r.v.user(u);
                x.put("trackingCode", USERS + "-" + u.id);
                x.put("title", u.name);
                x.put("subTitle", (sexName(r, u.sex) + " " + (u.height > 0 ? u.height + "cm" : "")).trim());
                x.put("thumbnail", r.v.thumb(s.coordsOf(u.id, false).get(0).image, "middle"));
                x.put("feed_thumbnail", user.get("thumbnail"));
                return x;
            }).collect(Collectors.toList()));
            cards.add(m);
        }

        List<User> brands = AccountApi.listable(r).stream().filter(u -> u.type == 3).collect(Collectors.toList());
        if (!brands.isEmpty()) {
            Map<String, Object> m = card(OFFICIAL_BRANDS_LIST, r.t("公式ブランド", "Official brands"), "", "brands");
            m.put("users", brands.stream().limit(6).map(u -> {
                Map<String, Object> x = r.v.user(u);
                x.put("trackingCode", OFFICIAL_BRANDS_LIST + "-" + u.id);
                return x;
            }).collect(Collectors.toList()));
            cards.add(m);
        }

        List<User> posting = brands.stream().filter(u -> ranked.stream().anyMatch(c -> c.userId == u.id)).collect(Collectors.toList());
        if (!posting.isEmpty()) {
            User brand = posting.get(LocalDate.now(Store.ZONE).getDayOfYear() % posting.size());
            Map<String, Object> m = card(BRAND_COORDINATE, brand.name, r.t("ブランドの最新コーディネート", "Latest from the brand"), brand.id);
            m.put("user", r.v.userInfo(brand));
            m.put("coordinates", Store.newest(ranked.stream().filter(c -> c.userId == brand.id)).stream().limit(3).map(r.v::coord)
                    .collect(Collectors.toList()));
            cards.add(m);
        }

        List<Item> products = s.products();
        List<Item> picked = products.stream().filter(Store::onSale).limit(3).collect(Collectors.toList());
        for (Item i : products) if (picked.size() < 3 && !picked.contains(i)) picked.add(i);
        if (picked.size() >= 3) {
            Map<String, Object> m = card(ITEM, r.t("おすすめアイテム", "Recommended items"), "", "items");
            m.put("items", picked.stream().map(r.v::item).collect(Collectors.toList()));
            cards.add(m);
        }

        List<Store.Collection> cols = s.collections.values().stream().sorted(Comparator.comparingLong((Store.Collection c) -> c.modified).reversed())
                .limit(2).collect(Collectors.toList());
        if (!cols.isEmpty()) {
            Map<String, Object> m = card(COLLECTION, r.t("コレクション", "Collections"), "", "collections");
            m.put("collections", cols.stream().map(r.v::collection).collect(Collectors.toList()));
            cards.add(m);
        }

        s.threads.values().stream().filter(t -> !s.blocked(r.me, t.userId)).max(Comparator.comparingLong((Store.Thread t) -> t.modified)
                .thenComparingLong(t -> t.id)).ifPresent(t -> {
            Map<String, Object> m = card(COMMUNITY, r.t("コミュニティ", "Community"), "", t.id);
            m.put("community", r.v.thread(t));
            cards.add(m);
        });

        Map<String, Integer> tags = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        long month = Store.now() - 30 * 86400;
        for (Coord c : ranked) if (c.created >= month) for (String t : c.tags) tags.merge(t, 1, Integer::sum);
        List<Object> searches = tags.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(4)
                .map(e -> {
                    List<Coord> with = Store.newest(ranked.stream().filter(c -> c.tags.stream().anyMatch(e.getKey()::equalsIgnoreCase)));
                    return (Object) search(r, "#" + e.getKey(), with, obj("text", e.getKey()), SEARCH_TEXTS + "-" + e.getKey());
                }).collect(Collectors.toList());
        if (!searches.isEmpty()) {
            Map<String, Object> m = card(SEARCH_TEXTS, r.t("人気のキーワード", "Popular keywords"), "", "tags");
            m.put("recommendedCoordinates", searches);
            cards.add(m);
        }

        Map<Integer, List<Coord>> byPref = new LinkedHashMap<>();
        for (Coord c : ranked) {
            int p = s.users.get(c.userId).prefectureId;
            if (p > 1) byPref.computeIfAbsent(p, k -> new ArrayList<>()).add(c);
        }
        List<Object> areas = byPref.entrySet().stream().sorted(Comparator.comparingInt((Map.Entry<Integer, List<Coord>> e) -> e.getValue().size()).reversed())
                .limit(3).map(e -> (Object) search(r, s.prefectureName(e.getKey(), r.lang), Store.newest(e.getValue().stream()),
                        obj("prefectureId", e.getKey()), AREAS + "-" + e.getKey())).collect(Collectors.toList());
        if (!areas.isEmpty()) {
            Map<String, Object> m = card(AREAS, r.t("エリアから探す", "By area"), "", "areas");
            m.put("recommendedAreas", areas);
            cards.add(m);
        }

        if (r.me != null) {
            List<User> rec = AccountApi.fromRecentFollow(r, r.me).stream().filter(u -> !s.coordsOf(u.id, false).isEmpty())
                    .limit(10).collect(Collectors.toList());
            if (!rec.isEmpty()) {
                Map<String, Object> m = card(PERSONALIZE_USERS, r.t("あなたへのおすすめユーザー", "Recommended for you"), "", "personal");
                m.put("personalRecommendedUsers", rec.stream().map(u -> {
                    Map<String, Object> x = r.v.userWithCoords(u, 4);
                    x.put("trackingCode", PERSONALIZE_USERS + "-" + u.id);
                    return x;
                }).collect(Collectors.toList()));
                cards.add(m);
            }
        }

        int n = 0;
        for (JsonElement e : s.arr("feed_banners")) {
            Map<String, Object> m = card(BANNER, Store.loc(e.getAsJsonObject().get("title"), r.lang), "", "banner" + n++);
            m.put("banner", r.v.banner(e.getAsJsonObject()));
            cards.add(m);
        }
        int at = Math.min(1, cards.size()); // ads follow the first card
        for (JsonElement e : s.arr("feed_ads")) {
            Map<String, Object> m = card(e.getAsJsonObject().get("type").getAsInt(), "", "", "ad" + n++);
            m.put("ad", Views.ad(e.getAsJsonObject().getAsJsonObject("ad")));
            cards.add(at++, m);
        }
    }

    /** RecommendedSearch: a search shortcut with its newest matching picture and count. */
    private static Map<String, Object> search(Req r, String title, List<Coord> matching, Map<String, Object> conditions, String tracking) {
        Map<String, Object> cond = obj("channel", 0, "itemMainCategoryId", 0, "itemSubCategoryId", 0, "itemColorId", 0, "sex", 0,
                "prefectureId", 0);
        cond.putAll(conditions);
        return obj("title", title, "subTitle", r.t(matching.size() + "件", matching.size() + " posts"),
                "thumbnail", r.v.thumb(matching.get(0).image, "middle"), "coordinateAllCount", matching.size(),
                "conditions", cond, "trackingCode", tracking);
    }

    private static String sexName(Req r, int sex) {
        return sex == 1 ? r.t("男性", "Men") : sex == 2 ? r.t("女性", "Women") : "";
    }
}
