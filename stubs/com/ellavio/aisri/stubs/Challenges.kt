/*
 * Stand-in backend (see BackendServer.kt): challenges (a small monthly set the server holds) with progress
 * computed from the members' activities since they joined, and races (a small list the server holds, with
 * registration links) with "going" marks.
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

object Challenges {
    private class Challenge(val id: String, val slug: String, val title: String, val description: String, val kind: String, val target: Double,
                            val unit: String, val emoji: String, val badge: String) {
        val joined = LinkedHashMap<String, LocalDate>()   // user id → join date
        val notified = HashSet<String>()
    }
    private class Race(val id: String, val slug: String, val title: String, val date: LocalDate, val distanceKm: Double, val label: String,
                       val city: String, val region: String, val venue: String, val description: String, val badge: String) {
        val going = LinkedHashSet<String>()
    }

    private val challenges = ArrayList<Challenge>()
    private val races = ArrayList<Race>()

    fun seed() {
        if (challenges.isNotEmpty()) return
        challenges += Challenge("ch1", "monthly-100k", "100 km this month", "Run 100 km before the month ends.", "distance", 100.0, "km", "💯", "Century")
        challenges += Challenge("ch2", "monthly-12-runs", "12 runs this month", "Lace up twelve times this month.", "runs", 12.0, "runs", "🔁", "Regular")
        challenges += Challenge("ch3", "monthly-long-run", "One 15 km run", "Finish a single run of 15 km or more this month.", "longest_run", 15.0, "km", "🛣️", "Long hauler")
        challenges += Challenge("ch4", "monthly-climb", "Climb 500 m", "Gain 500 m of elevation on your runs this month.", "elevation", 500.0, "m", "⛰️", "Climber")
        val t = Store.today()
        fun race(id: String, title: String, weeks: Long, km: Double, label: String, city: String, region: String, venue: String, desc: String, badge: String) =
            races.add(Race(id, title.lowercase().replace(Regex("[^a-z0-9]+"), "-"), title, t.plusWeeks(weeks).let { it.plusDays((6 - it.dayOfWeek.value).toLong().coerceAtLeast(0)) },
                km, label, city, region, venue, desc, badge))
        race("r1", "Riverside 5K", 5, 5.0, "5K", "Chennai", "Tamil Nadu", "Marina promenade", "Flat, fast out-and-back along the river.", "5k")
        race("r2", "City 10K", 9, 10.0, "10K", "Bengaluru", "Karnataka", "Cubbon Park", "Two laps through the park.", "10k")
        race("r3", "Coastal Half Marathon", 14, 21.1, "Half marathon", "Kochi", "Kerala", "Fort Kochi beach", "Sea breeze and a sunrise start.", "half_marathon")
        race("r4", "Hill Trail 25K", 20, 25.0, "25K trail", "Ooty", "Tamil Nadu", "Botanical garden gate", "Forest trails with 900 m of climbing.", "trail")
    }

    private fun window(): Pair<LocalDate, LocalDate> { val t = Store.today(); return t.withDayOfMonth(1) to t.withDayOfMonth(t.lengthOfMonth()) }

    /** A member's progress: their runs from the later of the join date and the month start. */
    private fun progress(c: Challenge, uid: String): Double {
        val u = Store.users[uid] ?: return 0.0
        val (from, to) = window()
        val since = maxOf(from, c.joined[uid] ?: return 0.0)
        val runs = Store.actsBetween(u, since, to).filter { it.isRun }
        return r1(when (c.kind) {
            "distance" -> runs.sumOf { it.km }
            "runs" -> runs.size.toDouble()
            "longest_run" -> runs.maxOfOrNull { it.km } ?: 0.0
            "elevation" -> runs.mapNotNull { Activities.elevationGain(it) }.sum()
            else -> 0.0
        })
    }

    private fun json(c: Challenge, u: User): JSONObject {
        val p = progress(c, u.id)
        return obj("id" to c.id, "slug" to c.slug, "title" to c.title, "description" to c.description, "kind" to c.kind, "target_value" to c.target,
            "unit" to c.unit, "scope" to "global", "badge_key" to c.slug, "badge_emoji" to c.emoji, "badge_label" to c.badge,
            "end_date" to isoDate(window().second), "participant_count" to c.joined.size, "joined" to (u.id in c.joined),
            "my_progress" to p, "my_completed" to (u.id in c.joined && p >= c.target))
    }

    private fun find(id: String) = challenges.firstOrNull { it.id == id || it.slug == id } ?: throw HttpError(404, "Challenge not found")

    /** After a new activity: tell members who just completed a challenge. */
    fun onActivity(u: User) {
        for (c in challenges) if (u.id in c.joined && u.id !in c.notified && progress(c, u.id) >= c.target) {
            c.notified += u.id; Store.inboxEvent(u, "challenge", "Challenge complete: ${c.title}", "You earned the ${c.badge} badge.", "challenge_detail/${c.id}")
        }
    }

    private fun race(r: Race, u: User): JSONObject {
        val squad = Metrics.squad(u).map { it.id }.toSet() - u.id
        return obj("id" to r.id, "slug" to r.slug, "title" to r.title, "race_date" to isoDate(r.date), "distance_label" to r.label, "distance_km" to r.distanceKm,
            "city" to r.city, "region" to r.region, "venue" to r.venue, "description" to r.description,
            "registration_url" to "https://register.example/races/${r.slug}", "badge_key" to r.badge, "going_count" to r.going.size,
            "going_by_me" to (u.id in r.going), "squad_going_count" to r.going.count { it in squad },
            "weeks_until" to ChronoUnit.WEEKS.between(Store.today(), r.date).toInt())
    }

    fun register() {
        route("GET", "/challenges") { r -> obj("challenges" to challenges.map { json(it, r.user) }) }
        route("GET", "/challenges/{id}") { r ->
            val c = find(r.p("id")); val u = r.user
            val board = c.joined.keys.mapNotNull { Store.users[it] }.map { m -> m to progress(c, m.id) }.sortedByDescending { it.second }
            json(c, u).put("leaderboard_basis", "${c.unit} since joining, this month").put("leaderboard", arr(board.mapIndexed { i, (m, p) ->
                obj("rank" to i + 1, "athlete_id" to m.id, "name" to m.name, "avatar_url" to m.avatarUrl, "progress_value" to p,
                    "completed" to (p >= c.target), "is_me" to (m.id == u.id))
            }))
        }
        route("POST", "/challenges/{id}/join") { r ->
            val c = find(r.p("id")); val u = r.user
            val created = u.id !in c.joined
            if (created) c.joined[u.id] = Store.today()
            val p = progress(c, u.id)
            obj("joined" to true, "created" to created, "my_progress" to p, "my_completed" to (p >= c.target))
        }
        route("GET", "/races") { r -> obj("races" to races.filter { !it.date.isBefore(Store.today()) }.sortedBy { it.date }.map { race(it, r.user) }) }
        route("POST", "/races/{id}/join") { r ->
            val rc = races.firstOrNull { it.id == r.p("id") || it.slug == r.p("id") } ?: throw HttpError(404, "Race not found")
            if (!rc.going.remove(r.user.id)) rc.going += r.user.id
            obj("going_by_me" to (r.user.id in rc.going), "going_count" to rc.going.size)
        }
    }
}
