/*
 * Stand-in backend (see BackendServer.kt): the social side — follows, kudos and comments on activities and
 * posts, the feed and the squad (group) feed, discover, and the inbox that these actions fill.
 * (The forum is kept on the device by the app; it has no server calls.)
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import java.time.Instant
import org.json.JSONObject

object Social {
    private fun ref(x: User, viewer: User) = obj("user_id" to x.id, "name" to x.name, "avatar" to x.avatarUrl, "is_following" to (x.id in viewer.following))

    private fun comment(c: Comment, viewer: User) = Store.users[c.authorId].let { a ->
        obj("id" to c.id, "body" to c.body, "text" to c.body, "author_name" to (a?.name ?: "Former athlete"), "author_avatar" to a?.avatarUrl,
            "is_mine" to (c.authorId == viewer.id), "created_at" to c.at)
    }

    /** The client repeats a POST once when it sees no reply; the same comment within a minute is that repeat. */
    private fun repeatOf(l: List<Comment>, uid: String, text: String) = l.lastOrNull { it.authorId == uid }
        ?.takeIf { it.body == text.take(2000) && Instant.parse(it.at).isAfter(Instant.now().minusSeconds(60)) }

    private fun mutual(u: User, x: User) = u.following.count { f -> x.id in (Store.users[f]?.following ?: emptySet<String>()) }

    private fun lastRun(x: User) = Store.runs(x).firstOrNull()?.let { isoDate(it.date) }

    private fun post(p: Post, viewer: User): JSONObject {
        val a = p.activityId?.let { Store.activities[it] }
        val au = Store.users[p.authorId]
        return obj("id" to p.id, "author_id" to p.authorId, "author_name" to (au?.name ?: "Former athlete"), "author_avatar" to au?.avatarUrl,
            "text" to p.text, "photo" to p.photo, "sport" to p.sport, "activity_id" to a?.id, "created_at" to p.at, "kudos_count" to p.kudos.size,
            "kudos_by_me" to (viewer.id in p.kudos), "comment_count" to p.comments.size, "distance_km" to a?.let { r2(it.km) },
            "pace" to a?.let { Activities.pace(it) }, "duration_min" to a?.let { r1(it.minutes) }, "avg_hr" to a?.avgHr)
    }

    private fun postFor(u: User, id: String): Post =
        Store.posts.firstOrNull { it.id == id && (it.authorId == u.id || it.authorId in u.following || Metrics.squad(u).any { s -> s.id == it.authorId }) }
            ?: throw HttpError(404, "Post not found")

    private fun kudos(u: User, id: Long): JSONObject {
        val a = Store.visibleActivity(u, id)
        if (a.userId == u.id) throw HttpError(400, "You can't give kudos to your own activity")
        if (a.kudos.add(u.id)) Store.users[a.userId]?.let { Store.inboxEvent(it, "kudos", "${u.name} gave you kudos", a.name, "activity_detail/${a.id}") }
        return obj("ok" to true, "kudos_count" to a.kudos.size, "my_kudo" to true)
    }

    fun register() {
        route("POST", "/athletes/{uid}/follow") { r ->
            val u = r.user; val x = Store.user(r.p("uid"))
            if (x.id == u.id) throw HttpError(400, "You can't follow yourself")
            val now = if (x.id in u.following) { u.following.remove(x.id); false } else {
                u.following += x.id; Store.inboxEvent(x, "follow", "${u.name} started following you", null, "followers/${x.id}"); true
            }
            obj("following" to now, "followers_count" to Store.users.values.count { x.id in it.following })
        }
        route("GET", "/athletes/{uid}/followers") { r ->
            val x = Store.user(r.p("uid"))
            obj("users" to Store.users.values.filter { x.id in it.following }.take(r.q("limit")?.toIntOrNull() ?: 50).map { ref(it, r.user) })
        }
        route("GET", "/athletes/{uid}/following") { r ->
            val x = Store.user(r.p("uid"))
            obj("users" to x.following.mapNotNull { Store.users[it] }.take(r.q("limit")?.toIntOrNull() ?: 50).map { ref(it, r.user) })
        }
        route("GET", "/athletes/discover") { r ->
            val u = r.user
            obj("users" to Store.users.values.filter { it.id != u.id && it.id !in u.following }
                .sortedWith(compareByDescending<User> { mutual(u, it) }.thenByDescending { lastRun(it) ?: "" })
                .take(r.q("limit")?.toIntOrNull() ?: 20).map { ref(it, u).put("mutual_count", mutual(u, it)) })
        }
        route("GET", "/profile/athletes") { r ->
            val u = r.user; val today = Store.today()
            arr(Store.users.values.filter { it.id != u.id }.map { x ->
                obj("user_id" to x.id, "name" to x.name, "runner" to (x.runningLevel ?: x.experience ?: ""), "gender" to x.gender, "country" to x.country,
                    "country_name" to x.country, "sport" to x.sport, "avatar" to x.avatarUrl, "about" to x.bio,
                    "weekly_km" to r1(Store.kmBetween(x, today.minusDays(6), today)), "last_run" to lastRun(x), "shared_count" to mutual(u, x))
            })
        }
        route("POST", "/activities/{id}/kudos") { r -> kudos(r.user, r.id("id")) }
        route("POST", "/profile/activities/{id}/kudos") { r -> kudos(r.user, r.id("id")) }
        route("GET", "/profile/activities/{id}/social") { r ->
            val a = Store.visibleActivity(r.user, r.id("id"))
            obj("kudos_count" to a.kudos.size, "my_kudo" to (r.user.id in a.kudos), "comments" to a.comments.map { comment(it, r.user) })
        }
        route("POST", "/profile/activities/{id}/comments") { r ->
            val u = r.user; val a = Store.visibleActivity(u, r.id("id"))
            val text = r.body.str("body") ?: r.body.str("text") ?: throw HttpError(400, "The comment is empty")
            repeatOf(a.comments, u.id, text)?.let { return@route comment(it, u) }
            val c = Comment("c${Store.nextId()}", u.id, text.take(2000), Store.nowIso())
            a.comments += c
            if (a.userId != u.id) Store.users[a.userId]?.let { Store.inboxEvent(it, "comment", "${u.name} commented on ${a.name}", text.take(140), "activity_detail/${a.id}") }
            comment(c, u)
        }
        route("DELETE", "/profile/activities/{id}/comments/{cid}") { r ->
            val a = Store.visibleActivity(r.user, r.id("id"))
            val c = a.comments.firstOrNull { it.id == r.p("cid") } ?: throw HttpError(404, "Comment not found")
            if (c.authorId != r.user.id && a.userId != r.user.id) throw HttpError(403, "You can only delete your own comments")
            a.comments.remove(c); ok()
        }
        route("GET", "/feed/posts") { r ->
            val u = r.user; val ids = Metrics.squad(u).map { it.id }.toSet()
            obj("posts" to Store.posts.filter { it.authorId in ids }.sortedByDescending { it.at + it.id.padStart(12) }
                .take(r.q("limit")?.toIntOrNull() ?: 30).map { post(it, u) })
        }
        route("POST", "/feed/posts") { r ->
            val u = r.user; val b = r.body
            val act = b.num("activity_id")?.toLong()?.let { Store.ownActivity(u, it) }
            if (b.str("text") == null && b.str("photo") == null && act == null) throw HttpError(400, "A post needs text, a photo or an activity")
            val p = Post("p${Store.nextId()}", u.id, b.str("text")?.take(5000), b.str("photo"), b.str("sport") ?: act?.sport, act?.id, Store.nowIso())
            // The client repeats a POST once when it sees no reply; the same post within a minute is that repeat.
            Store.posts.lastOrNull { it.authorId == u.id }?.takeIf { it.text == p.text && it.photo == p.photo && it.activityId == p.activityId &&
                Instant.parse(it.at).isAfter(Instant.now().minusSeconds(60)) }?.let { return@route post(it, u) }
            Store.posts += p
            post(p, u)
        }
        route("POST", "/feed/posts/{pid}/kudos") { r ->
            val u = r.user; val p = postFor(u, r.p("pid"))
            if (!p.kudos.remove(u.id)) {
                p.kudos += u.id
                if (p.authorId != u.id) Store.users[p.authorId]?.let { Store.inboxEvent(it, "kudos", "${u.name} liked your post", p.text?.take(80), null) }
            }
            obj("kudos_by_me" to (u.id in p.kudos), "kudos_count" to p.kudos.size)
        }
        route("GET", "/feed/posts/{pid}/comments") { r -> obj("comments" to postFor(r.user, r.p("pid")).comments.map { comment(it, r.user) }) }
        route("POST", "/feed/posts/{pid}/comments") { r ->
            val u = r.user; val p = postFor(u, r.p("pid"))
            val text = r.body.str("text") ?: r.body.str("body") ?: throw HttpError(400, "The comment is empty")
            repeatOf(p.comments, u.id, text)?.let { return@route comment(it, u) }
            val c = Comment("c${Store.nextId()}", u.id, text.take(2000), Store.nowIso())
            p.comments += c
            if (p.authorId != u.id) Store.users[p.authorId]?.let { Store.inboxEvent(it, "comment", "${u.name} commented on your post", text.take(140), null) }
            comment(c, u)
        }
        route("DELETE", "/feed/posts/{pid}/comments/{cid}") { r ->
            val p = postFor(r.user, r.p("pid"))
            val c = p.comments.firstOrNull { it.id == r.p("cid") } ?: throw HttpError(404, "Comment not found")
            if (c.authorId != r.user.id && p.authorId != r.user.id) throw HttpError(403, "You can only delete your own comments")
            p.comments.remove(c); ok()
        }
        route("GET", "/profile/group-feed") { r ->
            val u = r.user; val today = Store.today()
            val coach = u.coaches.firstOrNull()?.let { Store.users[it] } ?: u.takeIf { it.role == "coach" }
            fun club(c: User) = obj("id" to "g${c.id}", "name" to "${c.name}'s squad", "coach_name" to c.name,
                "member_count" to Store.users.values.count { c.id in it.coaches })
            val wk = Store.actsBetween(u, Store.weekStart(today), today)
            obj("group" to coach?.let { club(it) }, "clubs" to u.coaches.mapNotNull { Store.users[it] }.map { club(it) },
                "my_week" to obj("runs" to wk.count { it.isRun }, "km" to r1(wk.filter { it.isRun }.sumOf { it.km }), "time_min" to wk.sumOf { it.minutes }.toInt(),
                    "elevation_m" to r1(wk.mapNotNull { Activities.elevationGain(it) }.sum())),
                "feed" to Metrics.squad(u).flatMap { Store.acts(it) }.sortedByDescending { it.start }.take(30).map { a ->
                    val o = Store.users[a.userId]!!
                    obj("activity_id" to a.id, "athlete_name" to o.name, "athlete_initials" to o.initials, "is_me" to (o.id == u.id), "name" to a.name,
                        "date" to isoDate(a.date), "distance_km" to r2(a.km), "duration_min" to r1(a.minutes), "pace" to Activities.pace(a), "avg_hr" to a.avgHr,
                        "kudos_count" to a.kudos.size, "comment_count" to a.comments.size, "my_kudo" to (u.id in a.kudos),
                        "polyline" to Activities.polyline(a), "avatar_url" to o.avatarUrl)
                })
        }
        route("GET", "/profile/inbox") { r ->
            val u = r.user
            obj("events" to u.inbox.reversed().take(r.q("limit")?.toIntOrNull() ?: 30).map {
                obj("id" to it.id, "type" to it.type, "title" to it.title, "body" to it.body, "created_at" to it.at, "read" to it.read, "deep_link" to it.link)
            }, "unread_count" to u.inbox.count { !it.read })
        }
        route("POST", "/profile/inbox/seen") { r -> r.user.inbox.forEach { it.read = true }; ok() }
    }
}
