/*
 * Stand-in backend (see BackendServer.kt): coaches and their athletes — invites (mailed to the log) and
 * links, the roster with numbers and flags from the athletes' activities, calendars, paces, day plans,
 * session comments, team reports — and Coach Kura's chat, notes and run debrief. With no language model
 * here, Kura's replies are built by rules from the user's own data (plan, readiness, last run, goal).
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

object Coach {
    private class Invite(val token: String, val coachId: String, val email: String, val role: String, var accepted: Boolean = false)
    private class SessionComment(val id: Long, val authorId: String, val role: String, val message: String, val at: String, var seen: Boolean = false)

    private val invites = ArrayList<Invite>()
    private val comments = HashMap<String, ArrayList<SessionComment>>()   // "athleteId/date" → thread

    fun athletes(coach: User): List<User> = Store.users.values.filter { coach.id in it.coaches }

    private fun requireCoach(u: User) { if (u.role != "coach" && u.role != "admin") throw HttpError(403, "A coach account is required") }

    /** An athlete [coach] may see: linked to them (admins see everyone). */
    fun athleteOf(coach: User, id: String): User {
        val a = Store.users[id] ?: throw HttpError(404, "Athlete not found")
        if (coach.id in a.coaches || coach.role == "admin") return a
        throw HttpError(403, "${a.name} is not one of your athletes")
    }

    // ---- Roster numbers ----

    /** Aerobic decoupling: drop in speed per heartbeat from the first half of a run to the second, in %. */
    private fun decoupling(a: Activity): Double? {
        val s = a.points.filter { it.t != null && it.dist != null && it.hr != null }
        if (s.size < 10) return null
        val mid = s.size / 2
        fun ef(l: List<Pt>) = ((l.last().dist!! - l.first().dist!!) / (l.last().t!! - l.first().t!!).coerceAtLeast(1.0)) / l.map { it.hr!! }.average()
        val e1 = ef(s.subList(0, mid)); val e2 = ef(s.subList(mid, s.size))
        return if (e1 > 0) r1((e1 - e2) / e1 * 100) else null
    }

    private fun flags(a: User): List<JSONObject> {
        val out = ArrayList<JSONObject>(); val today = Store.today()
        Activities.acwr(a)?.takeIf { it > 1.5 }?.let { out += obj("level" to "high", "code" to "acwr_spike", "msg" to "Load ratio ${r2(it)}: volume rose sharply this week.") }
        Metrics.aisriIndex(a)?.takeIf { it < 55 }?.let { out += obj("level" to "high", "code" to "aisri_risk", "msg" to "AISRI index $it: high injury risk.") }
        val last = Store.runs(a).firstOrNull()
        val gap = last?.let { ChronoUnit.DAYS.between(it.date, today) }
        if (gap != null && gap >= 7) out += obj("level" to "medium", "code" to "inactive", "msg" to "No run for $gap days.")
        Metrics.readiness(a, today)?.takeIf { it.second == "low" || it.second == "very_low" }?.let {
            out += obj("level" to "medium", "code" to "low_readiness", "msg" to "Readiness ${it.first} (${it.second.replace('_', ' ')}) this morning.") }
        val (planned, done) = Metrics.discipline(a, Store.weekStart(today), today.minusDays(1))
        if (planned - done >= 2) out += obj("level" to "low", "code" to "missed_sessions", "msg" to "${planned - done} planned sessions missed this week.")
        return out
    }

    private fun row(a: User): JSONObject {
        val today = Store.today(); val ws = Store.weekStart(today)
        val week = Store.actsBetween(a, ws, today)
        val km = week.filter { it.isRun }.sumOf { it.km }
        val prev = Store.kmBetween(a, ws.minusWeeks(3), ws.minusDays(1)) / 3
        val f = flags(a); val rd = Metrics.readiness(a, today)
        return obj("user_id" to a.id, "name" to a.name, "email" to a.email, "weekly_km" to r1(km), "sessions_this_week" to week.size,
            "last_run_days_ago" to Store.runs(a).firstOrNull()?.let { ChronoUnit.DAYS.between(it.date, today).toInt() },
            "form_band" to Store.runs(a).takeIf { it.isNotEmpty() }?.let { Activities.formBand(Activities.load(a)) },
            "decoupling_pct" to Store.runs(a).firstNotNullOfOrNull { decoupling(it) },
            "volume_trend" to when { prev <= 0 && km <= 0 -> null; km > prev * 1.15 -> "up"; km < prev * 0.85 -> "down"; else -> "steady" },
            "needs_attention" to f.any { it.optString("level") != "low" }, "flags" to f, "vdot" to Plan.vdot(a)?.let { r1(it) },
            "readiness_band" to rd?.second, "readiness_score" to rd?.first,
            "today_comment_count" to (comments["${a.id}/${isoDate(today)}"]?.count { it.authorId == a.id && !it.seen } ?: 0))
    }

    private fun reportCard(a: User): JSONObject {
        val today = Store.today(); val ws = Store.weekStart(today)
        val (planned, done) = Metrics.discipline(a, today.minusDays(27), today)
        val acc = Store.runs(a).filter { !it.date.isBefore(today.minusDays(27)) }.mapNotNull { r ->
            Activities.planMatch(r).let { (s, dist, _) -> s?.let { listOfNotNull(dist, Activities.pacePct(r, it)).takeIf { x -> x.isNotEmpty() }?.average() } } }
        return obj("athlete_id" to a.id, "name" to a.name, "engine" to Plan.vdot(a)?.let { r1(it) }, "week_km" to r1(Store.kmBetween(a, ws, today)),
            "acwr" to Activities.acwr(a)?.let { r2(it) }, "consistency_pct" to if (planned > 0) done * 100 / planned else null,
            "accuracy_pct" to acc.takeIf { it.isNotEmpty() }?.average()?.toInt(), "runs_this_week" to Store.actsBetween(a, ws, today).count { it.isRun },
            "alert" to flags(a).firstOrNull()?.optString("msg"))
    }

    private fun weeklyReport(c: User): String {
        val team = athletes(c)
        if (team.isEmpty()) return "No athletes are linked to you yet. Invite them from the Invite screen."
        val today = Store.today(); val ws = Store.weekStart(today)
        val lines = team.map { a ->
            val (planned, done) = Metrics.discipline(a, ws, today)
            val fl = flags(a).joinToString("; ") { it.optString("msg") }
            "• ${a.name}: ${r1(Store.kmBetween(a, ws, today))} km, $done of $planned planned sessions" +
                (Activities.acwr(a)?.let { ", ACWR ${r2(it)}" } ?: "") + (if (fl.isNotEmpty()) " — $fl" else "")
        }
        val total = team.sumOf { Store.kmBetween(it, ws, today) }
        return "Week of $ws: ${team.size} athletes ran ${r1(total)} km in total.\n" + lines.joinToString("\n")
    }

    // ---- Invites ----

    /** [role] "athlete" joins the roster on accepting; "coach" becomes an assistant coach, not an athlete. */
    private fun invite(c: User, email: String?, role: String = "athlete"): Invite {
        requireCoach(c)
        val e = email?.trim()?.lowercase()?.takeIf { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it) } ?: throw HttpError(400, "Enter a valid email address")
        if (e == c.email) throw HttpError(400, "You can't invite yourself")
        Store.userByEmail(e)?.let { if (c.id in it.coaches) throw HttpError(400, "${it.name} is already your athlete") }
        val inv = invites.firstOrNull { it.coachId == c.id && it.email == e && it.role == role && !it.accepted } ?: Invite(Store.token(), c.id, e, role).also { invites += it }
        Store.sendMail("invite", e, "${c.name} invited you to ${if (role == "coach") "coach" else "train"} with them", JSONObject().put("link", link(inv)))
        return inv
    }

    private fun link(inv: Invite) = "${BackendServer.base}/auth/invite/accept?token=${inv.token}"

    // ---- Coach Kura ----

    private fun lastRunText(u: User): String? = Store.acts(u).firstOrNull()?.let { a ->
        "Your last activity was ${a.name} on ${a.date}: ${r2(a.km)} km in ${clock(a.movingS)}" + (Activities.pace(a)?.let { " ($it)" } ?: "") + "."
    }

    private fun todayText(u: User): String {
        val s = Plan.sessionFor(u, Store.today()) ?: return "You have no plan yet — set your training days and I'll build one."
        return if (s.type == "rest") "Today is a rest day." else "Today: ${s.label}" + (Plan.kmRange(s)?.let { ", $it" } ?: "") +
            (s.zoneLabel?.let { " at $it effort" } ?: "") + "."
    }

    private fun readinessText(u: User): String? = Metrics.readiness(u, Store.today())?.let { (sc, b) ->
        "Readiness this morning is $sc (${b.replace('_', ' ')})" + if (b == "low" || b == "very_low") ", so keep it easy or swap for the recovery option." else "."
    }

    private fun goalText(u: User): String? = u.goal?.let { g ->
        val v = Plan.vdot(u); val d = Plan.raceM(g.raceType)
        "Your goal is the ${Plan.raceName(g.raceType)}" + (g.date?.let { " on $it" } ?: "") + (g.targetS?.let { " in ${clock(it)}" } ?: "") + "." +
            (if (v != null && d != null) " From VDOT ${r1(v)} you'd run about ${clock(Plan.raceTime(v, d).toInt())} today." else "")
    }

    /** A reply from rules over the user's own data. */
    fun reply(u: User, msg: String): String {
        val m = msg.lowercase()
        val parts = when {
            listOf("pain", "hurt", "injur", "sore", "tired", "exhaust").any { it in m } -> listOfNotNull(readinessText(u),
                Metrics.aisriIndex(u)?.let { "Your AISRI index is $it." }, Activities.acwr(u)?.let { "Your load ratio is ${r2(it)}" + if (it > 1.3) ", which is high: cut back." else "." },
                "If something hurts, rest today and see a physio if it lasts more than a few days.")
            listOf("pace", "zone", "how fast").any { it in m } -> listOf(Plan.zoneRows(u).takeIf { it.isNotEmpty() }
                ?.joinToString("; ") { "${it.optString("label")} ${it.optString("pace")}" }?.let { "Your paces: $it." }
                ?: "I don't know your paces yet: run a time trial or log a race.")
            listOf("race", "goal", "marathon", "10k", "5k").any { it in m } -> listOf(goalText(u) ?: "You have no race goal yet — set one in Goal setup.")
            listOf("last run", "yesterday", "how did", "my run").any { it in m } -> listOf(lastRunText(u) ?: "You haven't logged a run yet.")
            listOf("week", "volume", "km").any { it in m } -> {
                val ws = Store.weekStart(Store.today())
                listOf("This week you've run ${r1(Store.kmBetween(u, ws, Store.today()))} km" +
                    (if (Plan.hasPlan(u)) " of about ${r1(Plan.weeklyTarget(u))} km planned." else "."))
            }
            else -> listOfNotNull(todayText(u), readinessText(u), lastRunText(u), goalText(u))
        }
        return parts.joinToString(" ")
    }

    private fun debrief(u: User): JSONObject {
        val a = Store.acts(u).firstOrNull() ?: return obj("has_activity" to false, "coach_kura_message" to "Log a run and I'll debrief it.")
        val issues = ArrayList<String>(); val positives = ArrayList<String>()
        var score = 70.0
        val sp = Activities.splits(a)
        if (sp.size >= 2) {
            val p = sp.map { it.timeS / (it.distM / 1000) }
            if (p.last() <= p.first()) { positives += "Even or negative split."; score += 10 } else if (p.last() > p.first() + 20) { issues += "Pace faded ${(p.last() - p.first()).toInt()} s/km over the run."; score -= 10 }
        }
        decoupling(a)?.let { if (it > 5) { issues += "Heart-rate drift of $it% in the second half."; score -= 10 } else { positives += "Stable heart rate (drift $it%)."; score += 5 } }
        Activities.cadence(a)?.let { if (it < 165) { issues += "Cadence ${it.toInt()} spm is low; aim for 170+."; score -= 5 } else { positives += "Cadence ${it.toInt()} spm."; score += 5 } }
        val (s, dist, _) = Activities.planMatch(a)
        if (s != null && dist != null) if (dist >= 90) { positives += "Matched the planned distance."; score += 10 }
            else { issues += "Ran ${r2(a.km)} km against ${Plan.kmRange(s)} planned."; score -= 5 }
        a.feedback?.num("rpe")?.let { if (it >= 8 && (s?.type == "easy" || s?.type == "recovery")) { issues += "RPE ${it.toInt()} on an easy day — slow down."; score -= 10 } }
        val sc = score.toInt().coerceIn(0, 100)
        return obj("has_activity" to true, "activity_id" to a.id, "name" to a.name, "distance_km" to r2(a.km),
            "form" to obj("score" to sc, "band" to when { sc >= 80 -> "strong"; sc >= 60 -> "solid"; else -> "rough" }, "issues" to issues, "positives" to positives),
            "coach_kura_message" to "${a.name}: ${r2(a.km)} km in ${clock(a.movingS)}" + (Activities.pace(a)?.let { " at $it" } ?: "") + ". " +
                (positives.firstOrNull() ?: "") + (issues.firstOrNull()?.let { " Work on: $it" } ?: ""))
    }

    fun register() {
        route("GET", "/coach-kura/athletes") { r -> requireCoach(r.user); obj("athletes" to athletes(r.user).map { row(it) }) }
        route("GET", "/coach/report-cards") { r -> requireCoach(r.user); obj("athletes" to athletes(r.user).map { reportCard(it) }) }
        route("GET", "/coach-kura/athletes/{uid}/plan/structure") { r ->
            val a = athleteOf(r.user, r.p("uid"))
            Plan.structureJson(a, r.q("date")?.let { parseDate(it) ?: throw HttpError(400, "Bad date") } ?: Store.today())
        }
        route("GET", "/coach-kura/athletes/{uid}/sessions/{date}/comments") { r ->
            val a = if (r.p("uid") == r.user.id) r.user else athleteOf(r.user, r.p("uid"))
            val list = comments["${a.id}/${r.p("date")}"] ?: emptyList<SessionComment>()
            list.filter { it.authorId != r.user.id }.forEach { it.seen = true }
            obj("comments" to list.map { c -> obj("id" to c.id, "author_name" to (Store.users[c.authorId]?.name ?: "Former user"), "author_role" to c.role,
                "message" to c.message, "created_at" to c.at) })
        }
        route("POST", "/coach-kura/athletes/{uid}/sessions/{date}/comments") { r ->
            val u = r.user
            val a = if (r.p("uid") == u.id) u else athleteOf(u, r.p("uid"))
            parseDate(r.p("date")) ?: throw HttpError(400, "Date must be YYYY-MM-DD")
            val msg = r.body.str("message") ?: throw HttpError(400, "The comment is empty")
            val role = if (a.id == u.id) "athlete" else "coach"
            comments.getOrPut("${a.id}/${r.p("date")}") { ArrayList() } += SessionComment(Store.nextId(), u.id, role, msg.take(2000), Store.nowIso())
            if (role == "coach") {
                a.notes += Note(u.id, msg, Store.nowIso())
                Store.inboxEvent(a, "coach_note", "${u.name} commented on your session", msg.take(140), "workout_day/${r.p("date")}")
            } else a.coaches.mapNotNull { Store.users[it] }.forEach { Store.inboxEvent(it, "athlete_comment", "${a.name} commented on ${r.p("date")}", msg.take(140), null) }
            ok()
        }
        route("GET", "/coach-kura/dashboard-summary") { r ->
            requireCoach(r.user); val team = athletes(r.user); val rows = team.map { flags(it) }
            val unseen = team.sumOf { a -> comments.filterKeys { it.startsWith("${a.id}/") }.values.sumOf { l -> l.count { it.authorId == a.id && !it.seen } } }
            val pending = team.sumOf { a -> a.plans.count { (d, o) -> d >= isoDate(Store.today()) && o.optString("provenance") == "self" } }
            obj("pending_approvals" to pending, "open_alerts" to rows.sumOf { it.size },
                "needs_attention" to rows.count { l -> l.any { it.optString("level") != "low" } },
                "unhandled_inbox" to obj("comments" to unseen, "unread" to r.user.inbox.count { !it.read }))
        }
        route("GET", "/coach-kura/weekly-report") { r -> requireCoach(r.user); obj("text" to weeklyReport(r.user)) }
        route("GET", "/coach/athletes/{aid}/calendar") { r ->
            val a = athleteOf(r.user, r.p("aid"))
            val y = r.q("year")?.toIntOrNull() ?: Store.today().year; val m = r.q("month")?.toIntOrNull() ?: Store.today().monthValue
            if (m !in 1..12) throw HttpError(400, "month must be 1–12")
            val cal = Plan.calendar(a, y, m, true)
            val first = LocalDate.of(y, m, 1)
            obj("name" to a.name, "year" to y, "month" to m, "days" to cal.getJSONObject("days"),
                "plans" to generateSequence(first) { it.plusDays(1) }.takeWhile { it.month == first.month }.mapNotNull { d ->
                    Plan.sessionFor(a, d)?.takeIf { it.type != "rest" }?.let { s -> obj("date" to isoDate(d), "type" to s.type,
                        "is_running" to (s.type != "strength" && s.type != "mobility"), "km_lo" to s.kmLo, "km_hi" to s.kmHi, "title" to s.label,
                        "label" to s.label, "provenance" to s.provenance) }
                }.toList())
        }
        route("GET", "/coach/athletes/{aid}/paces") { r ->
            val a = athleteOf(r.user, r.p("aid")); val v = Plan.vdot(a)
            obj("vdot" to v?.let { r1(it) }, "zones" to Plan.zoneRows(a), "equivalents" to (v?.let { Plan.equivalents(it) } ?: emptyList()),
                "pace_table" to Plan.paceTable(v))
        }
        route("POST", "/coach/athletes/{aid}/plan/{date}") { r -> Plan.coachSet(r.user, athleteOf(r.user, r.p("aid")), r.p("date"), r.body); ok() }
        route("DELETE", "/coach/athletes/{aid}/plan/{date}") { r ->
            val a = athleteOf(r.user, r.p("aid"))
            a.plans.remove(r.p("date").take(10))
            Store.inboxEvent(a, "plan_change", "${r.user.name} cleared your session", "on ${r.p("date")}", "workout_day/${r.p("date")}"); ok()
        }
        route("POST", "/coach/invite-coach") { r -> invite(r.user, r.body.str("email"), "coach"); obj("message" to "Invite sent to ${r.body.str("email")}.") }
        route("POST", "/auth/invite") { r -> val inv = invite(r.user, r.body.str("email")); obj("invite_link" to link(inv), "message" to "Invite sent to ${inv.email}.") }
        route("GET", "/auth/invite/accept", auth = false) { r ->
            val inv = invites.firstOrNull { it.token == r.q("token") } ?: return@route page(400, "This invite link is not valid.")
            val a = Store.userByEmail(inv.email) ?: return@route page(409, "Create an account with ${inv.email} first, then open this link again.")
            val c = Store.users[inv.coachId] ?: return@route page(410, "The coach's account no longer exists.")
            inv.accepted = true
            if (inv.role == "coach") {
                if (a.role == "athlete") a.role = "coach"
                Store.inboxEvent(c, "coach_joined", "${a.name} joined as assistant coach", null, null)
                return@route page(200, "You now coach with ${c.name}.")
            }
            a.coaches += c.id
            Store.inboxEvent(c, "athlete_joined", "${a.name} joined your team", null, "coach_athletes")
            Store.inboxEvent(a, "coach_linked", "${c.name} is now your coach", null, null)
            page(200, "You now train with ${c.name}. Open the app to see your plan.")
        }
        route("POST", "/chat/message") { r ->
            val msg = r.body.str("message") ?: throw HttpError(400, "The message is empty")
            val reply = reply(r.user, msg)
            r.user.chat += msg to reply
            obj("reply" to reply)
        }
        route("POST", "/coach-kura/chat") { r ->
            val u = r.user; val msg = r.body.str("message") ?: throw HttpError(400, "The message is empty")
            val s = Plan.sessionFor(u, Store.today())
            val reply = reply(u, msg); u.chat += msg to reply
            obj("reply" to reply, "workout" to s?.takeIf { it.type != "rest" }?.let { obj("label" to it.label, "zone" to it.zone, "duration_min" to it.durationMin) },
                "suggestions" to listOf("What's my workout today?", "What are my paces?", "How did my last run go?", "Am I on track for my goal?"))
        }
        route("GET", "/coach-kura/my-notes") { r ->
            val out = obj("notes" to r.user.notes.reversed().map { val c = Store.users[it.coachId]
                obj("coach_name" to (c?.name ?: "Former coach"), "persona" to c?.name?.trim()?.substringBefore(' ')?.lowercase(), "message" to it.message,
                    "seen" to it.seen, "created_at" to it.at) })
            r.user.notes.forEach { it.seen = true }
            out
        }
        route("GET", "/coach-kura/debrief-latest") { r -> debrief(r.user) }
    }

    private fun page(code: Int, text: String) = Reply(code, "<!doctype html><html><body><p>$text</p></body></html>", type = "text/html")
}
