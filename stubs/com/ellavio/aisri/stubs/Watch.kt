/*
 * Stand-in backend (see BackendServer.kt): watch pairing. A watch asks for a 6-digit code (the watch-side
 * call below, or BackendServer.issueWatchCode in tests); the app claims it; linked watches can be listed and
 * unlinked. Claims answer the status codes the client reads: 404 expired/unknown, 400 bad format,
 * 429 + Retry-After after too many failed tries, 403 for an account that can't own a watch.
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import java.security.SecureRandom
import org.json.JSONObject

object Watch {
    private class Code(val code: String, val label: String, val expires: Long)
    class Linked(val id: Long, val userId: String, val label: String, val linkedAt: String) { var status = "active"; var lastSeen = linkedAt }

    private val codes = HashMap<String, Code>()
    private val watches = ArrayList<Linked>()
    private val failures = HashMap<String, ArrayList<Long>>()   // user id → failed-claim times (ms)
    private val rnd = SecureRandom()
    private const val WINDOW_MS = 10 * 60_000L
    private const val MAX_FAILS = 5

    /** A fresh code valid for 10 minutes. Called under the store lock (by routes) or from the admin route. */
    fun issue(label: String): String {
        codes.values.removeIf { it.expires < System.currentTimeMillis() }
        var c: String
        do { c = "%06d".format(rnd.nextInt(1_000_000)) } while (c in codes)
        codes[c] = Code(c, label, System.currentTimeMillis() + WINDOW_MS)
        BackendServer.log("watch pairing code $c issued for $label")
        return c
    }

    fun linked(u: User) = watches.filter { it.userId == u.id && it.status == "active" }

    /** (status, body, retry-after seconds) for a claim of [raw] by [u]. */
    private fun claim(u: User, raw: String): Triple<Int, JSONObject, Int?> {
        val now = System.currentTimeMillis()
        val fails = failures.getOrPut(u.id) { ArrayList() }.apply { removeIf { it < now - WINDOW_MS } }
        if (fails.size >= MAX_FAILS) {
            val wait = ((fails.first() + WINDOW_MS - now) / 1000).toInt().coerceIn(1, 3600)
            return Triple(429, obj("code" to "rate_limited", "detail" to "Too many tries. Wait $wait s and try again."), wait)
        }
        if (u.role == "coach") return Triple(403, obj("code" to "forbidden", "detail" to "Sign in with your athlete account to pair a watch."), null)
        val code = raw.trim()
        if (!Regex("^\\d{6}$").matches(code)) { fails += now; return Triple(400, obj("code" to "invalid_format", "detail" to "The code has 6 digits."), null) }
        val c = codes[code]?.takeIf { it.expires >= now }
        if (c == null) { fails += now; return Triple(404, obj("code" to "expired_or_invalid", "detail" to "That code is expired or unknown. Get a new one on the watch."), null) }
        codes.remove(code)
        val w = Linked(Store.nextId(), u.id, c.label, Store.nowIso())
        watches += w
        return Triple(200, obj("athlete" to u.name, "watch" to obj("id" to w.id, "device_label" to w.label, "linked_at" to w.linkedAt)), null)
    }

    private fun status(u: User): JSONObject {
        val l = linked(u)
        return obj("connected" to l.isNotEmpty(), "count" to l.size, "linked_at" to l.maxOfOrNull { it.linkedAt }, "last_seen_at" to l.maxOfOrNull { it.lastSeen },
            "watches" to watches.filter { it.userId == u.id }.map { obj("id" to it.id, "status" to it.status, "linked_at" to it.linkedAt, "last_seen_at" to it.lastSeen, "device_label" to it.label) },
            "has_watches" to l.isNotEmpty(), "total_linked_watches" to l.size, "first_watch_username" to l.firstOrNull()?.label)
    }

    fun register() {
        // Watch side: the watch asks for a code to show on its screen.
        route("POST", "/coach-kura/watch-pair/code", auth = false) { r -> obj("code" to issue(r.body.str("device_label") ?: "Watch"), "expires_in" to WINDOW_MS / 1000) }
        route("POST", "/coach-kura/watch-pair/claim") { r ->
            val (code, body, retry) = claim(r.user, r.body.optString("code"))
            if (code == 200) body else Reply(code, body, retry?.let { mapOf("Retry-After" to it.toString()) } ?: emptyMap())
        }
        route("POST", "/coach-kura/watch/pair/claim") { r ->
            val (code, body, _) = claim(r.user, r.body.optString("code"))
            if (code == 200) obj("ok" to true, "watch_slug" to body.getJSONObject("watch").optString("device_label"), "linked_watches" to linked(r.user).size)
            else obj("ok" to false, "error" to body.optString("detail"))
        }
        route("GET", "/coach-kura/my-watch") { r -> status(r.user) }
        route("POST", "/coach-kura/my-watch/{id}/unlink") { r ->
            val w = watches.firstOrNull { it.id == r.id("id") && it.userId == r.user.id } ?: throw HttpError(404, "No such watch")
            val already = w.status == "revoked"
            w.status = "revoked"
            obj("ok" to true, "already_unlinked" to already, "also_unlinked" to emptyList<Long>())
        }
        route("POST", "/coach-kura/my-watch/unlink-all") { r ->
            val l = linked(r.user); l.forEach { it.status = "revoked" }
            obj("ok" to true, "unlinked" to l.map { it.id })
        }
    }
}
