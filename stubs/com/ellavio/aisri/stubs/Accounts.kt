/*
 * Stand-in backend (see BackendServer.kt): accounts, sessions, verification and password reset by
 * (logged) mail, profile and settings, the weekly schedule template, device connections, app releases.
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import org.json.JSONObject

object Accounts {
    private val resetCodes = HashMap<String, Pair<String, Long>>()   // code → (user id, expiry ms)
    private val verifyTokens = HashMap<String, String>()             // token → user id
    private val providers = mapOf("strava" to "Strava", "suunto" to "Suunto", "coros" to "COROS")

    fun register() {
        route("POST", "/auth/register", auth = false) { r ->
            val email = r.body.str("email")?.lowercase() ?: throw HttpError(400, "Email is required")
            val pw = r.body.optString("password", "")
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw HttpError(400, "Enter a valid email address")
            if (pw.length < 6) throw HttpError(400, "Password must be at least 6 characters")
            if (Store.userByEmail(email) != null) throw HttpError(400, "An account with this email already exists")
            val salt = Store.token(8)
            val u = User("u" + Store.nextId(), email, salt, Store.hash(pw, salt), r.body.str("name") ?: email.substringBefore('@'))
            Store.users[u.id] = u
            sendVerification(u)
            JSONObject().put("user_id", u.id).put("email", u.email).put("message", "Account created. Check your email to verify it.")
        }
        route("POST", "/auth/login", auth = false) { r ->
            val u = Store.userByEmail(r.body.optString("email"))
            if (u == null || Store.hash(r.body.optString("password"), u.pwSalt) != u.pwHash) throw HttpError(400, "Incorrect email or password")
            val t = Store.token()
            Store.tokens[t] = u.id
            // The bearer token is access_token; user_id is the account id.
            JSONObject().put("access_token", t).put("token_type", "bearer").put("user_id", u.id).put("role", u.role)
        }
        route("GET", "/auth/verify-email", auth = false) { r ->
            val u = verifyTokens.remove(r.q("token") ?: "")?.let { Store.users[it] }
                ?: return@route page(400, "This verification link is invalid or was already used.")
            u.verified = true
            page(200, "${u.email} is verified. You can go back to the app.")
        }
        route("GET", "/auth/verification-status") { r -> verification(r.user) }
        route("GET", "/profile/verification-status") { r -> verification(r.user) }
        route("POST", "/auth/forgot-password", auth = false) { r ->
            Store.userByEmail(r.body.optString("email"))?.let { u ->
                val code = Store.token(4).uppercase()
                resetCodes.entries.removeIf { it.value.first == u.id }
                resetCodes[code] = u.id to System.currentTimeMillis() + 3_600_000
                Store.sendMail("reset", u.email, "Reset your password", JSONObject().put("token", code))
            }
            JSONObject().put("message", "If that email has an account, a reset code is on its way.")
        }
        route("POST", "/auth/reset-password", auth = false) { r ->
            val code = r.body.optString("token").trim().uppercase()
            val pw = r.body.str("new_password") ?: r.body.optString("password", "")
            val (uid, exp) = resetCodes[code]?.takeIf { it.second > System.currentTimeMillis() }
                ?: throw HttpError(400, "This reset code is invalid or has expired")
            if (pw.length < 6) throw HttpError(400, "Password must be at least 6 characters")
            val u = Store.user(uid)
            u.pwSalt = Store.token(8); u.pwHash = Store.hash(pw, u.pwSalt)
            resetCodes.remove(code)
            Store.tokens.entries.removeIf { it.value == uid }
            JSONObject().put("message", "Password updated. Sign in with the new password.")
        }
        route("DELETE", "/profile/account") { r ->
            val u = r.user
            Store.users.remove(u.id)
            Store.tokens.entries.removeIf { it.value == u.id }
            Store.activities.values.removeIf { it.userId == u.id }
            Store.posts.removeIf { it.authorId == u.id }
            Store.users.values.forEach { it.following.remove(u.id); it.coaches.remove(u.id) }
            JSONObject().put("message", "Your account and its data were deleted.")
        }
        route("POST", "/profile/device-token") { r ->
            r.user.deviceTokens += r.body.str("token") ?: throw HttpError(400, "token is required"); ok()
        }
        route("GET", "/profile/details") { r ->
            val u = r.user
            obj("preferred_language" to u.lang, "email" to u.email, "display_name" to u.name, "age" to u.age,
                "gender" to u.gender, "country" to u.country, "sport_category" to u.sport)
        }
        route("GET", "/app/latest", auth = false) { r ->
            val platform = r.q("platform") ?: "android"
            Store.releases.filter { it.optString("platform") == platform }.maxByOrNull { it.optInt("version_code") }
                ?: throw HttpError(404, "No release published for $platform")
        }
        route("GET", "/profile") { r -> profile(r.user, r.user) }
        route("PUT", "/profile") { r ->
            val u = r.user; val b = r.body
            b.str("bio")?.let { u.bio = it }
            b.str("avatar_url")?.let { u.avatarUrl = it }
            b.str("display_name")?.let { u.name = it }
            b.num("weekly_mileage_km")?.let { u.weeklyKm = it }
            b.str("running_level")?.let { u.runningLevel = it }
            b.str("coaching_tone")?.let { u.coachingTone = it }
            b.num("age")?.let { u.age = it.toInt() }
            b.str("gender")?.let { u.gender = it }
            b.str("country")?.let { u.country = it }
            b.str("preferred_language")?.let { u.lang = it }
            ok()
        }
        route("GET", "/profile/schedule") { r -> obj("schedule" to r.user.schedule, "experience_level" to r.user.experience) }
        route("POST", "/profile/schedule") { r ->
            val u = r.user
            r.body.optJSONObject("schedule")?.let { s ->
                for (k in s.keys()) {
                    if (k !in Plan.DAYS) throw HttpError(400, "Unknown day '$k'")
                    u.schedule.put(k, s.getJSONObject(k))
                }
            }
            r.body.str("experience_level")?.let { u.experience = it }
            ok()
        }
        // Device clouds: the connect pages and syncs need the vendors' servers, which can't be reached from here;
        // a push to Strava is recorded on the activity when the account has Strava connected.
        for ((p, label) in providers) {
            route("GET", "/auth/$p/login", auth = false) {
                page(503, "$label can't be reached from this server, so no account was connected.")
            }
            route("DELETE", "/auth/$p/disconnect") { r -> r.user.connected.remove(p); ok() }
            route("POST", "/auth/$p/disconnect") { r -> r.user.connected.remove(p); ok() }
            route("POST", "/auth/$p/sync") { r -> noSync(r.user, p, label) }
        }
        route("POST", "/auth/strava/sync-activities") { r -> noSync(r.user, "strava", "Strava") }
        route("POST", "/profile/activities/{id}/push-to-strava") { r ->
            val a = Store.ownActivity(r.user, r.id("id"))
            if ("strava" !in r.user.connected) throw HttpError(409, "Strava is not connected to your account, so the activity was not sent.")
            obj("status" to if (a.pushedStrava) "already" else "queued").also { a.pushedStrava = true }
        }
        route("POST", "/profile/push-suunto-guide") { throw HttpError(503, "Suunto can't be reached from this server, so no guide was sent.") }
        route("POST", "/auth/suunto/push-guide") { throw HttpError(503, "Suunto can't be reached from this server, so no guide was sent.") }
    }

    private fun noSync(u: User, p: String, label: String) =
        obj("synced" to 0, "imported" to 0, "fetched" to 0, "inserted" to 0, "connected" to (p in u.connected),
            "message" to "$label can't be reached from this server, so nothing was synced.")

    private fun page(code: Int, text: String) =
        Reply(code, "<!doctype html><html><body><p>${text.replace("<", "&lt;")}</p></body></html>", type = "text/html")

    private fun verification(u: User) =
        obj("email" to u.email, "email_verified" to u.verified, "sport_category" to u.sport, "expired" to false)

    private fun sendVerification(u: User) {
        val t = Store.token()
        verifyTokens[t] = u.id
        Store.sendMail("verify", u.email, "Verify your email", JSONObject().put("link", "${BackendServer.base}/auth/verify-email?token=$t"))
    }

    /** The profile of [u] as [viewer] sees it. */
    fun profile(u: User, viewer: User): JSONObject {
        val acts = Store.acts(u).filter { it.isRun }
        val year = Store.today().year
        return obj(
            "id" to u.id, "email" to u.email, "display_name" to u.name, "role" to u.role, "age" to u.age,
            "weekly_mileage_km" to u.weeklyKm, "strava_connected" to ("strava" in u.connected), "garmin_connected" to false,
            "suunto_connected" to ("suunto" in u.connected), "coros_connected" to ("coros" in u.connected),
            "stats" to obj("this_year_km" to r1(acts.filter { it.date.year == year }.sumOf { it.km }),
                "lifetime_km" to r1(acts.sumOf { it.km }), "total_activities" to Store.acts(u).size),
            "bio" to u.bio, "avatar_url" to u.avatarUrl, "running_level" to u.runningLevel, "coaching_tone" to u.coachingTone,
            "followers_count" to Store.users.values.count { u.id in it.following }, "following_count" to u.following.size,
            "is_following" to (u.id in viewer.following), "email_verified" to u.verified,
        )
    }
}
