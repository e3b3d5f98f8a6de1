// Stand-in for the app's backend API server (not reachable here): accounts, users and follows, notifications, master data.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stub.backend.Store.Activity;
import stub.backend.Store.Device;
import stub.backend.Store.User;

import static stub.backend.Views.obj;

/** Groups A (auth and account), B (users, follow, block), N (activity, notifications, messages), L and M. */
final class AccountApi {
    private AccountApi() { }

    static Map<String, Object> ok(Req r, String ja, String en) { return obj("message", r.t(ja, en)); }

    static void register(BackendServer b) {
        // ------------------------------------------------------------ A. auth and account
        b.get("/account/login", r -> {
            String[] idPw = r.basicAuth();
            User u = idPw == null ? null : r.s.userByLogin(idPw[0]);
            if (u == null || u.status == 3 || !Store.hash(idPw[1]).equals(u.passwordHash))
                throw r.err(401, "IDまたはパスワードが違います", "Wrong ID or password");
            return r.v.loginInfo(u, r.s.newSession(u));
        });
        b.post("/account/regist", r -> {
            checkLogin(r);
            String name = r.str("user_name", "").trim();
            r.check(name.length() >= 1 && name.length() <= 10, "ニックネームは1〜10文字です", "The name must be 1-10 characters");
            User u = r.s.newUser(name, 1);
            u.loginId = r.p("id");
            u.passwordHash = Store.hash(r.p("password"));
            u.guid = r.p("guid");
            u.language = r.lang;
            return r.v.loginInfo(u, r.s.newSession(u));
        });
        b.post("/account/regist-rom-user", r -> {
            r.check(r.p("guid") != null, "guid がありません", "guid is missing");
            User u = r.s.newUser("", 3);
            u.name = r.t("ゲスト", "Guest") + u.id;
            u.guid = r.p("guid");
            u.language = r.lang;
            try {
                profile(r, u);
            } catch (Req.ApiError e) {
                r.s.users.remove(u.id);
                throw e;
            }
            return r.v.loginInfo(u, r.s.newSession(u));
        });
        b.post("/account/update-normal-user-from-rom", r -> {
            User u = r.auth();
            if (u.status != 3) throw r.err(403, "ゲストユーザーではありません", "Not a guest user");
            checkLogin(r);
            u.loginId = r.p("id");
            u.passwordHash = Store.hash(r.p("password"));
            u.status = 1;
            return r.v.loginInfo(u, r.token);
        });
        b.post("/account/facebook-login", r -> social(r, "facebook", "access_token"));
        b.post("/account/google-plus-login", r -> social(r, "google", "email"));
        b.post("/account/line-login", r -> social(r, "line", "access_token"));
        b.post("/account/twitter-login", r -> social(r, "twitter", "twitter_user_id"));
        b.post("/account/logout", r -> {
            r.auth();
            r.s.sessions.remove(r.token);
            r.s.devices.remove(r.str("push_token", ""));
            return ok(r, "ログアウトしました", "Logged out");
        });
        b.post("/account/withdraw", r -> {
            r.s.deleteUser(r.auth());
            r.s.devices.remove(r.str("push_token", ""));
            return ok(r, "退会しました", "Your account has been deleted");
        });
        b.get("/account/data", r -> r.v.userInfo(r.auth()));
        b.get("/account/secret-profile", r -> {
            User u = r.auth();
            return obj("loginId", u.loginId == null ? "" : u.loginId, "email", u.email == null ? "" : u.email,
                    "facebookLogin", u.socials.contains("facebook"), "googleplusLogin", u.socials.contains("google"),
                    "twitterLogin", u.socials.contains("twitter"), "lineLogin", u.socials.contains("line"));
        });
        b.post("/account/edit-profile", r -> {
            User u = r.auth();
            profile(r, u);
            if (r.p("url") != null) u.url = r.p("url").trim();
            if (r.p("facebook_page_url") != null) u.fbPage = r.p("facebook_page_url").trim();
            if (r.p("introduction") != null) {
                r.check(r.p("introduction").length() <= 400, "自己紹介は400文字までです", "The introduction is limited to 400 characters");
                u.intro = r.p("introduction");
            }
            u.language = r.lang;
            return r.v.userInfo(u);
        });
        b.post("/account/upload-profile-image", r -> {
            User u = r.auth();
            r.check(r.file("image") != null, "画像がありません", "No image");
            u.avatar = r.image("image");
            return r.v.userInfo(u);
        });
        b.post("/account/set-email-address", r -> {
            String mail = r.str("email", "").trim();
            r.check(mail.matches("[^@\\s]+@[^@\\s]+"), "メールアドレスが正しくありません", "Invalid e-mail address");
            r.auth().email = mail;
            return ok(r, "メールアドレスを変更しました", "E-mail address changed");
        });

        // ------------------------------------------------------------ B. users and social graph
        b.get("/user/detail/{userId}", r -> r.v.userInfo(r.user(r.id("userId"))));
        b.get("/user/recommend-users", r -> {
            int sex = r.i("sex", 0);
            List<User> l = listable(r).stream()
                    .filter(u -> (sex == 0 || u.sex == sex) && (r.me == null || (u.id != r.me.id && !r.s.follows(r.me.id, u.id)))
                            && !r.s.coordsOf(u.id, false).isEmpty())
                    .sorted(Comparator.comparingInt((User u) -> r.s.goodsReceived(u.id, 0) + r.s.followers(u.id).size())
                            .reversed().thenComparingLong(u -> u.id))
                    .limit(20).collect(Collectors.toList());
            return Views.page(l, 0, 20, "users", u -> r.v.userWithCoords(u, 4));
        });
        b.get("/user/{path}", r -> {
            List<User> l;
            switch (r.p("path")) {
                case "pickup-list": l = pickupUsers(r); break;
                case "popular-list":
                    l = listable(r).stream().filter(u -> !r.s.coordsOf(u.id, false).isEmpty() || !r.s.followers(u.id).isEmpty())
                            .sorted(Comparator.comparingInt((User u) -> r.s.followers(u.id).size())
                                    .thenComparingInt(u -> r.s.goodsReceived(u.id, 0)).reversed().thenComparingLong(u -> u.id))
                            .collect(Collectors.toList());
                    break;
                case "beginner-list":
                    l = listable(r).stream().filter(u -> r.s.firstPostPeriod(u.id))
                            .sorted(Comparator.comparingLong((User u) -> u.created).thenComparingLong(u -> u.id).reversed())
                            .collect(Collectors.toList());
                    break;
                case "brand-list":
                    l = listable(r).stream().filter(u -> u.type == 3).sorted(Comparator.comparing((User u) -> u.name))
                            .collect(Collectors.toList());
                    break;
                case "recommend-users-from-recent-follow": l = fromRecentFollow(r, r.auth()); break;
                default: throw r.err(404, "見つかりません", "Not found");
            }
            return Views.page(l, r.offset(), 20, "users", u -> r.v.userWithCoords(u, 4));
        });
        b.get("/user/follower/{userId}", r -> followList(r, r.s.followers(r.user(r.id("userId")).id)));
        b.get("/user/follow/{userId}", r -> followList(r, r.s.followees(r.user(r.id("userId")).id)));
        b.get("/follow/add/{userId}", r -> {
            User me = r.auth(), u = r.user(r.id("userId"));
            r.check(me.id != u.id, "自分はフォローできません", "You cannot follow yourself");
            if (r.s.blocked(me, u.id)) throw r.err(403, "このユーザーはフォローできません", "You cannot follow this user");
            if (!r.s.follows(me.id, u.id)) {
                r.s.follows.computeIfAbsent(me.id, k -> new LinkedHashMap<>()).put(u.id, Store.now());
                r.s.activity(u.id, me.id, Store.WATCH, null, null);
            }
            return ok(r, "フォローしました", "Followed");
        });
        b.get("/follow/remove/{userId}", r -> {
            User me = r.auth(), u = r.user(r.id("userId"));
            r.s.follows.getOrDefault(me.id, new LinkedHashMap<>()).remove(u.id);
            return ok(r, "フォローを解除しました", "Unfollowed");
        });
        b.get("/block/add/{userId}", r -> {
            User me = r.auth(), u = r.user(r.id("userId"));
            r.check(me.id != u.id, "自分はブロックできません", "You cannot block yourself");
            r.s.blocks.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(u.id);
            r.s.follows.getOrDefault(me.id, new LinkedHashMap<>()).remove(u.id);
            r.s.follows.getOrDefault(u.id, new LinkedHashMap<>()).remove(me.id);
            return ok(r, "ブロックしました", "Blocked");
        });
        b.get("/block/remove/{userId}", r -> {
            User me = r.auth(), u = r.user(r.id("userId"));
            r.s.blocks.getOrDefault(me.id, new LinkedHashSet<>()).remove(u.id);
            return ok(r, "ブロックを解除しました", "Unblocked");
        });

        // ------------------------------------------------------------ N. activity, notifications, messages
        b.get("/activity", r -> {
            User me = r.auth();
            List<Activity> mine = r.s.activities.stream().filter(a -> a.recipient == me.id && !r.s.blocked(me, a.actor))
                    .sorted((x, y) -> Long.compare(y.id, x.id)).limit(50).collect(Collectors.toList());
            List<Object> infos = new ArrayList<>();
            for (JsonElement e : r.s.arr("informations")) {
                JsonObject o = e.getAsJsonObject();
                String created = Store.str(o, "created");
                infos.add(obj("id", o.get("id").getAsLong(), "type", 1, "title", Store.loc(o.get("title"), r.lang),
                        "url", r.v.resolve(Store.str(o, "url")), "created", created, "createdTs", ts(created)));
            }
            JsonObject admin = r.s.obj("admin_message");
            Map<String, Object> adminMessages = obj("title", admin == null ? "" : Store.loc(admin.get("title"), r.lang),
                    "has_recent", admin != null && admin.has("has_recent") && admin.get("has_recent").getAsBoolean());
            JsonObject c = r.s.obj("campaign");
            Object campaign = c == null || Store.str(c, "banner") == null ? null
                    : obj("created", Store.str(c, "created"), "type", 8, "url", r.v.resolve(Store.str(c, "url")),
                    "banner", r.v.resolve(Store.str(c, "banner")), "title", Store.loc(c.get("title"), r.lang));
            Map<String, Object> m = obj("activities", mine.stream().map(r.v::activity).collect(Collectors.toList()),
                    "informations", infos, "admin_messages", adminMessages, "campaign", campaign);
            mine.stream().mapToLong(a -> a.id).max().ifPresent(id -> me.lastSeenActivity = Math.max(me.lastSeenActivity, id));
            return m;
        });
        b.get("/information/android", r -> obj("count", r.s.arr("informations").size()));
        b.post("/notification/android-device", r -> {
            String now = r.str("new_token", "").trim(), before = r.str("before_token", "").trim();
            r.check(!now.isEmpty(), "トークンがありません", "The push token is missing");
            Device d = r.s.devices.get(now);
            if (d == null && !before.equals(now)) d = r.s.devices.get(before);
            r.s.devices.remove(before);
            if (d == null) {
                d = new Device();
                if (r.me != null) d.notice.putAll(r.me.notice);
            }
            d.token = now;
            if (r.me != null) d.userId = r.me.id;
            r.s.devices.put(now, d);
            return ok(r, "登録しました", "Registered");
        });
        b.post("/notification/android-settings", r -> {
            User me = r.auth();
            Device d = r.s.devices.get(r.str("push_token", ""));
            for (String k : Store.NOTICE_KEYS) {
                String val = r.p(k);
                if (val == null) continue;
                r.check(val.equals("0") || val.equals("1"), "設定値が不正です", "Invalid setting value");
                me.notice.put(k, val);
            }
            if (d != null && (d.userId == null || d.userId == me.id)) {
                d.userId = me.id;
                d.notice.putAll(me.notice);
            }
            return obj("notice_settings", new LinkedHashMap<>(me.notice));
        });
        b.get("/remote-notification-tracking/{action}", r -> {
            r.s.trackings.add(r.p("action") + ":" + r.str("code", ""));
            return ok(r, "OK", "OK");
        });
        b.post("/message/file-upload", r -> {
            r.auth();
            r.check(r.file("image") != null, "画像がありません", "No image");
            return obj("url", r.v.imageUrl(r.image("image"), "large"), "message", r.t("アップロードしました", "Uploaded"));
        });
        b.post("/message/send", r -> {
            User me = r.auth(), to = r.user(r.id("message_to_user_id"));
            if (r.s.blocked(me, to.id)) throw r.err(403, "このユーザーには送信できません", "You cannot message this user");
            r.s.messagePushes.add(new long[]{me.id, to.id, Store.now()});
            r.s.activity(to.id, me.id, Store.MESSAGE, null, null);
            return ok(r, "送信しました", "Sent");
        });

        // ------------------------------------------------------------ L. campaign, M. master data
        b.get("/campaigns", r -> {
            JsonObject c = r.s.obj("campaign");
            if (c == null) return obj("id", 0, "title", "");
            return obj("id", c.get("id").getAsInt(), "title", Store.loc(c.get("title"), r.lang),
                    "bannerUrl", r.v.resolve(Store.str(c, "banner")), "campaignUrl", r.v.resolve(Store.str(c, "url")));
        });
        b.get("/properties", r -> {
            List<Object> langs = new ArrayList<>(), colors = new ArrayList<>(), cats = new ArrayList<>(), prefs = new ArrayList<>(),
                    brands = new ArrayList<>(), channels = new ArrayList<>();
            for (JsonElement e : r.s.arr("languages"))
                langs.add(obj("name", Store.str(e.getAsJsonObject(), "name"), "code", Store.str(e.getAsJsonObject(), "code")));
            for (JsonElement e : r.s.arr("colors")) {
                JsonObject o = e.getAsJsonObject();
                int id = o.get("id").getAsInt();
                colors.add(obj("id", id, "name", Store.loc(o.get("name"), r.lang), "image", r.v.imageUrl(r.s.colorImages.get(id), "small")));
            }
            for (JsonElement e : r.s.arr("item_categories")) {
                JsonObject o = e.getAsJsonObject();
                int id = o.get("id").getAsInt();
                List<Object> subs = new ArrayList<>();
                for (JsonElement x : o.getAsJsonArray("subs"))
                    subs.add(obj("id", x.getAsJsonObject().get("id").getAsInt(), "name", Store.loc(x.getAsJsonObject().get("name"), r.lang),
                            "itemMainCategoryId", id));
                cats.add(obj("id", id, "name", Store.loc(o.get("name"), r.lang), "image", r.v.imageUrl(r.s.categoryImages.get(id), "small"),
                        "itemSubCategories", subs));
            }
            for (JsonElement e : r.s.arr("prefectures"))
                prefs.add(obj("id", e.getAsJsonObject().get("id").getAsInt(), "name", Store.loc(e.getAsJsonObject().get("name"), r.lang)));
            for (JsonElement e : r.s.arr("brands")) {
                JsonObject o = e.getAsJsonObject();
                brands.add(obj("id", o.get("id").getAsInt(), "name", Store.str(o, "name"), "kana", Store.str(o, "kana"),
                        "isOfficial", o.get("is_official").getAsBoolean()));
            }
            for (JsonElement e : r.s.arr("channels")) channels.add(r.v.channel(e.getAsJsonObject()));
            return obj("supported_languages", langs, "colors", colors, "itemCategories", cats, "prefectures", prefs,
                    "brands", brands, "channels", channels, "banner", r.v.banner(r.s.obj("drawer_banner")));
        });
    }

    static long ts(String created) {
        try {
            return LocalDateTime.parse(created, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(Store.ZONE).toEpochSecond();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Login id and password rules of the app (5-15 characters each) and a free login id. */
    private static void checkLogin(Req r) {
        String id = r.str("id", ""), pw = r.str("password", "");
        r.check(id.length() >= 5 && id.length() <= 15, "IDは5〜15文字です", "The ID must be 5-15 characters");
        r.check(pw.length() >= 5 && pw.length() <= 15, "パスワードは5〜15文字です", "The password must be 5-15 characters");
        User other = r.s.userByLogin(id);
        if (other != null && other != r.me) throw r.err(409, "このIDは既に使われています", "This ID is already taken");
    }

    /** Profile parts shared by ROM registration and profile edit; a missing part leaves the value unchanged. */
    private static void profile(Req r, User u) {
        if (r.p("user_name") != null) {
            String name = r.p("user_name").trim();
            if (name.isEmpty() && u.status == 3) name = u.name; // a guest may register without a nickname
            r.check(name.length() >= 1 && name.length() <= 10, "ニックネームは1〜10文字です", "The name must be 1-10 characters");
            u.name = name;
        }
        if (r.p("sex") != null) {
            int sex = r.i("sex", -1);
            r.check(sex >= 0 && sex <= 2, "性別が不正です", "Invalid gender");
            u.sex = sex;
        }
        if (r.p("height") != null) {
            int h = r.i("height", -1);
            r.check(h == 0 || h >= 50 && h <= 280, "身長は50〜280cmです", "The height must be 50-280 cm");
            u.height = h;
        }
        if (r.p("prefecture_id") != null) {
            int p = r.i("prefecture_id", 1);
            r.check(p <= 1 || r.s.find("prefectures", "id", p) != null, "都道府県が不正です", "Invalid prefecture");
            u.prefectureId = p <= 1 ? 0 : p;
        }
        String bd = r.p("birth_day");
        if (bd != null) {
            bd = bd.trim();
            try {
                r.check(bd.isEmpty() || !LocalDate.parse(bd).isAfter(LocalDate.now(Store.ZONE)), "誕生日が不正です", "Invalid birthday");
            } catch (java.time.format.DateTimeParseException e) {
                throw r.err(400, "誕生日が不正です", "Invalid birthday");
            }
            u.birthday = bd;
        }
        if (r.file("image") != null) u.avatar = r.image("image");
    }

    /** Social login: the identity the sign-in stand-in hands over is trusted (no provider is reachable). */
    private static Object social(Req r, String provider, String keyPart) {
        String key = r.str(keyPart, "").trim();
        r.check(!key.isEmpty(), "認証に失敗しました。", "Authentication failed.");
        String ident = provider + ":" + key;
        Long uid = r.s.socials.get(ident);
        User u = uid == null ? null : r.s.users.get(uid);
        if (u == null && r.me != null && r.me.status == 3) {
            u = r.me;
            u.status = 1;
        }
        if (u == null) {
            u = r.s.newUser("", 1);
            String name = provider.equals("twitter") ? r.str("user_name", "")
                    : provider.equals("google") ? key.replaceAll("@.*", "") : "";
            if (name.trim().isEmpty()) name = (provider.equals("facebook") ? "FB" : provider.equals("line") ? "LINE" : "User") + u.id;
            u.name = name.trim().length() > 10 ? name.trim().substring(0, 10) : name.trim();
            u.language = r.lang;
            if (provider.equals("google")) u.email = key;
        }
        u.guid = r.str("guid", u.guid);
        u.socials.add(provider);
        r.s.socials.put(ident, u.id);
        return r.v.loginInfo(u, r.s.newSession(u));
    }

    /** Users that can appear in public user lists for the caller: no guests, no block either way. */
    static List<User> listable(Req r) {
        return r.s.users.values().stream().filter(u -> u.status != 3 && !r.s.blocked(r.me, u.id)).collect(Collectors.toList());
    }

    /** Users whose coordinates got most goods in the last 7 days (then overall, then most recent post). */
    static List<User> pickupUsers(Req r) {
        long week = Store.now() - 7 * 86400;
        return listable(r).stream().filter(u -> !r.s.coordsOf(u.id, false).isEmpty())
                .sorted(Comparator.comparingInt((User u) -> r.s.goodsReceived(u.id, week))
                        .thenComparingInt(u -> r.s.goodsReceived(u.id, 0))
                        .thenComparingLong(u -> r.s.coordsOf(u.id, false).get(0).created).reversed())
                .collect(Collectors.toList());
    }

    /** Followees of the caller's 5 most recent followees whom the caller does not follow, most shared first. */
    static List<User> fromRecentFollow(Req r, User me) {
        Map<Long, Integer> score = new LinkedHashMap<>();
        for (long f : r.s.followees(me.id).stream().limit(5).collect(Collectors.toList()))
            for (long g : r.s.followees(f))
                if (g != me.id && !r.s.follows(me.id, g)) score.merge(g, 1, Integer::sum);
        return score.entrySet().stream().sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
                .map(e -> r.s.users.get(e.getKey())).filter(u -> u != null && u.status != 3 && !r.s.blocked(me, u.id))
                .collect(Collectors.toList());
    }

    private static Object followList(Req r, List<Long> ids) {
        List<User> l = ids.stream().map(r.s.users::get).filter(u -> u != null && !r.s.blocked(r.me, u.id)).collect(Collectors.toList());
        return Views.page(l, r.offset(), 20, "users", u -> r.v.userWithCoords(u, 4));
    }
}
