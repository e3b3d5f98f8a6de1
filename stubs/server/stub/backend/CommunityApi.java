// Stand-in for the app's backend API server (not reachable here): community questions, collaborations, comments, collections.
package stub.backend;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stub.backend.Store.BbsComment;
import stub.backend.Store.Thread;
import stub.backend.Store.User;

import static stub.backend.AccountApi.ok;
import static stub.backend.Views.obj;

/** Groups H (community) and I (collections). */
final class CommunityApi {
    private CommunityApi() { }

    static void register(BackendServer b) {
        // ------------------------------------------------------------ H. questions (category 1)
        b.get("/bbs-threads/{opt}", r -> {
            int category = r.i("category_id", 1);
            Predicate<Thread> p;
            switch (r.p("opt")) {
                case "": p = t -> true; break;
                case "mine": long me = r.auth().id; p = t -> t.userId == me; break;
                case "commented":
                    long u = r.auth().id;
                    p = t -> r.s.bbsComments.values().stream().anyMatch(c -> c.threadId == t.id && c.userId == u);
                    break;
                case "comment-zero": p = t -> r.s.comments(t) == 0; break;
                default: throw r.err(404, "見つかりません", "Not found");
            }
            return threadPage(r, p.and(t -> t.category == category), r.str("order", ""));
        });
        b.post("/bbs-threads/post", r -> {
            User me = r.member();
            Thread t = newThread(r, me, 1);
            t.urgent = r.i("urgent", 0) == 1;
            return obj("bbsThread", r.v.thread(t));
        });
        b.post("/bbs-threads/put", r -> {
            // The edit screen shows the old body and sends only what the asker adds to it.
            Thread t = own(r, r.id("id"));
            t.body = t.body + "\n" + body(r, 1000);
            t.modified = Store.now();
            return obj("bbsThread", r.v.thread(t));
        });
        b.get("/bbs-threads/get/{id}", r -> obj("bbsThread", r.v.thread(r.found(r.s.threads.get(r.id("id"))))));
        b.post("/bbs-threads/delete", r -> {
            r.s.deleteThread(own(r, r.id("id")));
            return ok(r, "削除しました", "Deleted");
        });

        // ------------------------------------------------------------ H. collaborations (category 2)
        b.get("/collaborations/{opt}", r -> {
            Predicate<Thread> p;
            switch (r.p("opt")) {
                case "": p = t -> true; break;
                case "mine": long me = r.auth().id; p = t -> t.userId == me; break;
                default: throw r.err(404, "見つかりません", "Not found");
            }
            return threadPage(r, p.and(t -> t.category == 2), r.str("order", ""));
        });
        b.post("/collaborations/post", r -> {
            User me = r.member();
            String tag = r.str("tag", "").trim();
            r.check(tag.length() >= 1 && tag.length() <= 20, "タグは1〜20文字です", "The tag must be 1-20 characters");
            if (!available(r, tag)) throw r.err(409, "このタグは使用できません", "This tag cannot be used");
            String title = title(r);
            Thread t = newThread(r, me, 2);
            t.title = title;
            t.tag = tag;
            return obj("bbsThread", r.v.thread(t));
        });
        b.post("/collaborations/put", r -> {
            Thread t = own(r, r.id("id"));
            t.title = title(r);
            t.body = body(r, 500);
            t.modified = Store.now();
            return obj("bbsThread", r.v.thread(t));
        });
        b.get("/collaborations/delete", r -> {
            r.s.deleteThread(own(r, r.id("id")));
            return ok(r, "削除しました", "Deleted");
        });
        b.get("/collaborations/get", r -> obj("bbsThread", r.v.thread(r.found(r.s.threads.get(r.id("id"))))));
        b.get("/collaborations/check-available-tag", r -> obj("available", available(r, r.str("tag", "").trim())));

        // ------------------------------------------------------------ H. thread comments
        b.get("/bbs-comments", r -> {
            Thread t = r.found(r.s.threads.get(r.id("thread_id")));
            List<BbsComment> l = r.s.bbsComments.values().stream().filter(c -> c.threadId == t.id && !r.s.blocked(r.me, c.userId))
                    .sorted((x, y) -> Long.compare(y.id, x.id)).collect(Collectors.toList());
            return Views.page(l, r.offset(), 20, "bbsComments", r.v::bbsComment);
        });
        b.post("/bbs-comments/post", r -> {
            User me = r.member();
            Thread t = r.found(r.s.threads.get(r.id("thread_id")));
            if (r.s.blocked(me, t.userId)) throw r.err(403, "コメントできません", "You cannot comment here");
            BbsComment c = new BbsComment();
            c.body = body(r, 1000);
            c.id = r.s.id();
            c.threadId = t.id;
            c.userId = me.id;
            c.created = Store.now();
            if (r.file("image") != null) c.image = r.image("image");
            Set<Long> earlier = r.s.bbsComments.values().stream().filter(x -> x.threadId == t.id && x.status != 8)
                    .map(x -> x.userId).collect(Collectors.toCollection(LinkedHashSet::new));
            r.s.bbsComments.put(c.id, c);
            t.modified = c.created;
            r.s.activity(t.userId, me.id, Store.COMMUNITY, null, t.id);
            for (long u : earlier) if (u != t.userId) r.s.activity(u, me.id, Store.REPLY_COMMUNITY, null, t.id);
            return obj("bbsComment", r.v.bbsComment(c));
        });
        b.get("/bbs-comments/delete/{commentId}", r -> {
            BbsComment c = r.found(r.s.bbsComments.get(r.id("commentId")));
            r.owner(c.userId);
            c.status = 8;
            return obj("offset", 0, "bbsComments", List.of());
        });
        b.post("/bbs-comments/agree", r -> {
            User me = r.auth();
            BbsComment c = r.found(r.s.bbsComments.get(r.id("id")));
            r.check(c.userId != me.id, "自分のコメントには共感できません", "You cannot agree with your own comment");
            r.check(c.status != 8, "削除されたコメントです", "This comment was deleted");
            if (c.agreed.add(me.id)) r.s.activity(c.userId, me.id, Store.LIKE_COMMUNITY, null, c.threadId);
            return ok(r, "共感しました", "Agreed");
        });

        // ------------------------------------------------------------ I. collections
        b.get("/collections", r -> {
            Comparator<Store.Collection> order = "popular".equals(r.p("order"))
                    ? Comparator.comparingInt((Store.Collection c) -> c.favs.size()).thenComparingInt(c -> c.views).reversed()
                    : Comparator.comparingLong((Store.Collection c) -> c.modified).reversed();
            List<Store.Collection> l = r.s.collections.values().stream().sorted(order.thenComparingLong(c -> c.id))
                    .collect(Collectors.toList());
            return Views.page(l, r.offset(), 20, "collections", r.v::collection);
        });
        b.get("/collections/my-favorite-list", r -> {
            long me = r.auth().id;
            List<Store.Collection> l = r.s.collections.values().stream().filter(c -> c.favs.containsKey(me))
                    .sorted(Comparator.comparingLong((Store.Collection c) -> c.favs.get(me)).reversed()).collect(Collectors.toList());
            return Views.page(l, r.offset(), 20, "collections", r.v::collection);
        });
    }

    private static Object threadPage(Req r, Predicate<Thread> p, String order) {
        Comparator<Thread> c = order.equals("created") ? Comparator.comparingLong((Thread t) -> t.created)
                : order.equals("pic_count") ? Comparator.comparingInt((Thread t) -> r.s.picCount(t)).thenComparingLong(t -> t.modified)
                : Comparator.comparingLong((Thread t) -> t.modified);
        List<Thread> l = r.s.threads.values().stream().filter(p.and(t -> !r.s.blocked(r.me, t.userId)))
                .sorted(c.thenComparingLong(t -> t.id).reversed()).collect(Collectors.toList());
        return Views.page(l, r.offset(), 20, "BbsThreads", r.v::thread);
    }

    private static Thread newThread(Req r, User me, int category) {
        Thread t = new Thread();
        t.body = body(r, category == 2 ? 500 : 1000);
        if (r.file("image") != null) t.image = r.image("image");
        t.id = r.s.id();
        t.category = category;
        t.userId = me.id;
        t.created = t.modified = Store.now();
        r.s.threads.put(t.id, t);
        return t;
    }

    private static Thread own(Req r, long id) {
        Thread t = r.found(r.s.threads.get(id));
        r.owner(t.userId);
        return t;
    }

    private static String body(Req r, int max) {
        String body = r.str("body", "").trim();
        r.check(!body.isEmpty(), "本文を入力してください", "Please enter some text");
        r.check(body.length() <= max, "本文は" + max + "文字までです", "The text is limited to " + max + " characters");
        return body;
    }

    private static String title(Req r) {
        String title = r.str("title", "").trim();
        r.check(title.length() >= 1 && title.length() <= 20, "タイトルは1〜20文字です", "The title must be 1-20 characters");
        return title;
    }

    private static boolean available(Req r, String tag) {
        return !tag.isEmpty() && r.s.threads.values().stream().noneMatch(t -> t.category == 2 && tag.equalsIgnoreCase(t.tag));
    }
}
