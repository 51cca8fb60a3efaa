/*
 * Stand-in backend (see BackendServer.kt): the training plan — generated per date from the user's weekly
 * schedule, experience, goal, VDOT and recent volume, with self/coach overrides — today's choices, the
 * week and the calendar month, goals and feasibility, VDOT (Daniels/Gilbert) and pace zones, personal
 * bests from the activities and logged results, the intake, and plan-file uploads (.csv / .xlsx).
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.util.Locale
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.exp
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Builds training plans and pace figures for each user and registers the HTTP routes that serve
 * them. A session for any date comes from a stored per-date override when one exists; otherwise it
 * is derived from the weekly schedule, with the weekly km target split up to 30% to a long run,
 * 20% to one quality day and the rest evenly over easy days. Paces come from one VDOT value, the
 * best of the last 120 days from time trials, logged races and in-run best efforts, falling back
 * to the goal time when there is none; it is cached per user until the store version or today's
 * date changes. The today, week, calendar and structure views all go through sessionFor, so an
 * override set by the user, by a coach or from an uploaded .csv or .xlsx file appears in all of
 * them. Feasibility projects current VDOT plus 0.25 per remaining week (at most 24 weeks, or 12
 * when no date is given) against the target time, and personal bests keep the fastest activity
 * effort or logged result for each distance.
 */
object Plan {
    val DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    val RACE_M = linkedMapOf("100m" to 100.0, "200m" to 200.0, "400m" to 400.0, "1500" to 1500.0, "1600" to 1600.0, "3k" to 3000.0,
        "5k" to 5000.0, "10k" to 10000.0, "half_marathon" to 21097.5, "marathon" to 42195.0)
    private val ZONE_PCT = mapOf("recovery" to (0.55 to 0.62), "easy" to (0.62 to 0.72), "marathon" to (0.78 to 0.82),
        "threshold" to (0.86 to 0.90), "interval" to (0.96 to 1.0), "repetition" to (1.05 to 1.10))
    private val ZONE_LABEL = mapOf("recovery" to "Recovery", "easy" to "Easy", "marathon" to "Marathon", "threshold" to "Threshold",
        "interval" to "Interval", "repetition" to "Repetition", "race" to "Race")

    class Session(val type: String, val label: String, val kmLo: Double?, val kmHi: Double?, val zone: String?, val durationMin: Int,
                  val shortDesc: String, val reason: String, val provenance: String, val structure: JSONObject? = null,
                  val timeTrial: Boolean = false) {
        val estKm: Double? get() = if (kmLo != null && kmHi != null) r1((kmLo + kmHi) / 2) else kmHi ?: kmLo
        val zoneLabel: String? get() = zone?.let { ZONE_LABEL[it] ?: it.replaceFirstChar { c -> c.uppercase() } }
        val letter: String get() = when (type) { "time_trial" -> "TT"; else -> type.take(1).uppercase() }
    }

    fun raceM(key: String?): Double? = RACE_M[key?.lowercase()?.replace(" ", "_")] ?: if (key == "half") 21097.5 else null

    // ---- VDOT (Daniels/Gilbert) ----

    fun vdotOf(distM: Double, timeS: Double): Double {
        val t = timeS / 60.0; val v = distM / t
        val vo2 = -4.60 + 0.182258 * v + 0.000104 * v * v
        val pct = 0.8 + 0.1894393 * exp(-0.012778 * t) + 0.2989558 * exp(-0.1932605 * t)
        return vo2 / pct
    }

    /** Seconds per km at [pct] of VO2max for [vdot]. */
    fun paceAt(vdot: Double, pct: Double): Double {
        val vo2 = vdot * pct
        val v = (-0.182258 + sqrt(0.182258 * 0.182258 + 4 * 0.000104 * (vo2 + 4.60))) / (2 * 0.000104)
        return 60000.0 / v
    }

    /** Predicted race time (s) for [distM] at [vdot]. */
    fun raceTime(vdot: Double, distM: Double): Double {
        var lo = distM / 10.0; var hi = distM * 2.0
        repeat(60) { val mid = (lo + hi) / 2; if (vdotOf(distM, mid) > vdot) lo = mid else hi = mid }
        return (lo + hi) / 2
    }

    /** Fastest time over [distM] inside one activity, from its timed stream or, without one, the whole run when it is about that long. */
    fun bestEffort(a: Activity, distM: Double): Double? {
        val s = a.points.filter { it.t != null && it.dist != null }
        if (s.size >= 2 && (s.last().dist ?: 0.0) >= distM) {
            var best = Double.MAX_VALUE; var j = 0
            for (i in s.indices) {
                while (j < s.size && s[j].dist!! - s[i].dist!! < distM) j++
                if (j >= s.size) break
                val over = s[j].dist!! - s[i].dist!!
                best = minOf(best, (s[j].t!! - s[i].t!!) * distM / over)
            }
            return best.takeIf { it < Double.MAX_VALUE }
        }
        return if (a.distanceM >= distM && a.distanceM <= distM * 1.05 && a.movingS > 0) a.movingS * distM / a.distanceM else null
    }

    /** All VDOT estimates of a user: time trials, logged races and best efforts of runs. */
    fun vdotHistory(u: User): List<VdotRec> {
        val out = ArrayList(u.vdots)
        u.races.forEach { (k, v) -> raceM(k)?.takeIf { it >= 1500 }?.let { out += VdotRec(v.second, r1(vdotOf(it, v.first.toDouble())), "race") } }
        for (a in Store.runs(u)) {
            val best = listOf(1500.0, 3000.0, 5000.0, 10000.0, 21097.5, 42195.0).mapNotNull { d -> bestEffort(a, d)?.let { vdotOf(d, it) } }.maxOrNull()
            if (best != null && best in 15.0..90.0) out += VdotRec(isoDate(a.date), r1(best), "activity")
        }
        return out.sortedBy { it.date }
    }

    /** Current VDOT: the best estimate of the last 120 days, else the latest one; null without any. */
    private val vdotCache = HashMap<String, Pair<String, Double?>>()

    fun vdot(u: User): Double? {
        val key = "${Store.version}/${Store.today()}"
        vdotCache[u.id]?.takeIf { it.first == key }?.let { return it.second }
        val h = vdotHistory(u)
        val since = isoDate(Store.today().minusDays(120))
        return (h.filter { it.date >= since }.maxOfOrNull { it.vdot } ?: h.lastOrNull()?.vdot).also { vdotCache[u.id] = key to it }
    }

    /** The VDOT the paces come from: current, else the one the goal time implies. */
    private fun paceVdot(u: User): Double? = vdot(u) ?: u.goal?.let { g -> g.targetS?.let { t -> raceM(g.raceType)?.let { vdotOf(it, t.toDouble()) } } }

    /** (fast, slow) seconds per km for a zone. */
    fun zonePaceRange(u: User, zone: String): Pair<Double, Double>? {
        val v = paceVdot(u) ?: return null
        if (zone == "race") return raceM(u.goal?.raceType)?.let { d -> (u.goal?.targetS?.toDouble() ?: raceTime(v, d)) / (d / 1000) }?.let { it - 3 to it + 3 }
        val (a, b) = ZONE_PCT[zone] ?: return null
        return paceAt(v, b) to paceAt(v, a)
    }

    private fun rangeStr(p: Pair<Double, Double>?, unit: String = "/km") = p?.let { "${clock(it.first.toInt())}–${clock(it.second.toInt())}$unit" }

    fun paceTable(vdot: Double?): JSONObject {
        if (vdot == null) return obj("groups" to emptyList<Any>())
        val zones = listOf("easy", "marathon", "threshold", "interval", "repetition")
        fun pace(z: String) = ZONE_PCT[z]!!.let { (a, b) -> (paceAt(vdot, a) + paceAt(vdot, b)) / 2 }
        val perKm = obj("headers" to listOf("Effort", "per km", "per mile"), "rows" to zones.map { z ->
            obj("effort" to ZONE_LABEL[z], "cells" to listOf(clock(pace(z).toInt()), clock((pace(z) * 1.609344).toInt())))
        })
        val reps = obj("headers" to listOf("Effort", "200 m", "400 m", "800 m", "1000 m"), "rows" to listOf("threshold", "interval", "repetition").map { z ->
            obj("effort" to ZONE_LABEL[z], "cells" to listOf(0.2, 0.4, 0.8, 1.0).map { clock((pace(z) * it).toInt()) })
        })
        val eq = obj("headers" to listOf("Race", "Time", "Pace"), "rows" to listOf("5k" to "5K", "10k" to "10K", "half_marathon" to "Half", "marathon" to "Marathon").map { (k, l) ->
            val t = raceTime(vdot, RACE_M[k]!!); obj("effort" to l, "cells" to listOf(clock(t.toInt()), paceStr(t / (RACE_M[k]!! / 1000))))
        })
        return obj("groups" to listOf(perKm, reps, eq))
    }

    fun equivalents(vdot: Double) = listOf("5k" to "5K", "10k" to "10K", "half_marathon" to "Half marathon", "marathon" to "Marathon")
        .map { (k, l) -> obj("label" to l, "time" to clock(raceTime(vdot, RACE_M[k]!!).toInt())) }

    fun zoneRows(u: User): List<JSONObject> = listOf("recovery" to "Jog — conversational", "easy" to "Base aerobic — comfortable",
        "marathon" to "Steady, long-run effort", "threshold" to "Comfortably hard", "interval" to "Hard — VO₂max",
        "repetition" to "Fast and relaxed — speed").mapNotNull { (z, d) ->
        zonePaceRange(u, z)?.let { obj("key" to z, "label" to ZONE_LABEL[z], "desc" to d, "pace" to rangeStr(it)) }
    }

    // ---- The plan generator ----

    private fun dayKey(d: LocalDate) = DAYS[d.dayOfWeek.value - 1]
    private fun slots(o: JSONObject?): List<String> = listOf("am", "pm").flatMap { s -> o?.optJSONArray(s)?.objects()?.map { it.optString("type") } ?: emptyList() }
    private fun runs(u: User) = DAYS.filter { "run" in slots(u.schedule.optJSONObject(it)) && !(u.schedule.optJSONObject(it)?.optBoolean("rest") ?: false) }

    fun hasPlan(u: User): Boolean = DAYS.any { slots(u.schedule.optJSONObject(it)).isNotEmpty() }

    private fun level(u: User) = (u.experience ?: u.runningLevel ?: u.intake?.str("running_history") ?: "").lowercase()

    /** Weekly km the plan aims at: the set mileage, else the recent average, else by experience. */
    fun weeklyTarget(u: User, at0: LocalDate = Store.today()): Double {
        val at = minOf(at0, Store.today())
        val recent = Store.kmBetween(u, at.minusDays(28), at.minusDays(1)) / 4.0
        val history = Store.acts(u).lastOrNull()?.date?.isBefore(at.minusDays(21)) == true
        val base = u.weeklyKm ?: recent.takeIf { history && it > 0 }?.let { maxOf(it * 1.05, 8.0) } ?: when {
            "begin" in level(u) || "new" in level(u) || "novice" in level(u) -> 15.0
            "adv" in level(u) || "elite" in level(u) -> 45.0
            "inter" in level(u) -> 30.0
            else -> 20.0
        }
        val goalDate = parseDate(u.goal?.date)
        val toRace = goalDate?.let { ChronoUnit.DAYS.between(at0, it) }
        return r1(base * when { toRace == null || toRace < 0 -> 1.0; toRace <= 10 -> 0.6; toRace <= 21 -> 0.8; else -> 1.0 })
    }

    private fun roundHalf(x: Double) = Math.round(x * 2) / 2.0

    /** The session planned for [d]: an override if one is set, else generated from the template; null without a plan. */
    fun sessionFor(u: User, d: LocalDate, ignoreDone: Boolean = false): Session? {
        u.plans[isoDate(d)]?.let { o -> return fromOverride(u, o) }
        if (!hasPlan(u)) return null
        val g = u.goal
        if (g != null && g.date == isoDate(d)) {
            val m = raceM(g.raceType)
            return Session("race", "Race day: ${raceName(g.raceType)}", m?.let { r1(it / 1000) }, m?.let { r1(it / 1000) }, "race",
                ((g.targetS ?: vdot(u)?.let { v -> m?.let { raceTime(v, it).toInt() } } ?: 0) / 60), "Goal race", "Your goal race is today.", "plan")
        }
        val key = dayKey(d)
        val day = u.schedule.optJSONObject(key)
        val kinds = slots(day)
        val dayName = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        if (day == null || day.optBoolean("rest") || kinds.isEmpty())
            return Session("rest", "Rest day", null, null, null, 0, "Recovery and sleep", "$dayName is a rest day in your schedule.", "plan")
        if ("run" !in kinds)
            return Session("strength", "Strength session", null, null, null, 40, "Legs, core and hips",
                "$dayName is a strength day in your schedule.", "plan")
        val runDays = runs(u)
        val longDay = runDays.firstOrNull { u.schedule.optJSONObject(it)?.optBoolean("long_run") == true } ?: runDays.takeIf { it.size >= 3 }?.last()
        val others = runDays.filter { it != longDay }
        val beginner = "begin" in level(u) || "new" in level(u)
        val qualityDay = if (runDays.size >= 3 && !beginner) others[(others.size - 1) / 2] else null
        val v = weeklyTarget(u, d)
        val longShare = if (longDay != null) 0.3 else 0.0
        val qShare = if (qualityDay != null) 0.2 else 0.0
        val easyCount = runDays.count { it != longDay && it != qualityDay }
        val type: String; val zone: String; val share: Double
        when {
            key == longDay -> { type = "long"; zone = "easy"; share = longShare }
            key == qualityDay && vdot(u) == null -> { type = "time_trial"; zone = "interval"; share = qShare }
            key == qualityDay -> {
                val odd = d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) % 2 == 1
                type = if (odd) "interval" else "tempo"; zone = if (odd) "interval" else "threshold"; share = qShare
            }
            else -> { type = "easy"; zone = "easy"; share = if (easyCount > 0) (1 - longShare - qShare) / easyCount else 1.0 }
        }
        val km = maxOf(3.0, roundHalf(v * share))
        val lo = if (type == "time_trial") km else roundHalf(km * 0.9); val hi = if (type == "time_trial") km else roundHalf(km * 1.1)
        val pace = zonePaceRange(u, "easy")?.let { (it.first + it.second) / 2 } ?: 400.0
        val dur = (km * pace / 60).toInt()
        val plus = if ("strength" in kinds) " + strength" else ""
        val labels = mapOf("long" to "Long run", "time_trial" to "Time trial", "interval" to "Intervals", "tempo" to "Tempo run", "easy" to "Easy run")
        val desc = when (type) {
            "time_trial" -> "3 km all-out after a warm-up, to set your paces"
            "interval" -> "${((km - 4) / 1).toInt().coerceAtLeast(3)} × 1 km hard, 400 m jogs"
            "tempo" -> "${roundHalf((km - 3).coerceAtLeast(2.0))} km at threshold"
            "long" -> "Steady and easy, build time on feet"
            else -> "Conversational pace"
        } + plus
        val reason = "$dayName is a run day in your schedule; about ${trimKm(v)} km planned this week" +
            when (type) { "long" -> ", ${(longShare * 100).toInt()}% of it on the long run."; "time_trial" -> "; there is no VDOT yet, so this sets your paces."
                "interval", "tempo" -> ", with one quality session."; else -> "." }
        return Session(type, labels[type]!!, lo, hi, zone, dur, desc, reason, "plan", timeTrial = type == "time_trial")
    }

    private fun trimKm(x: Double) = if (x == Math.floor(x)) x.toInt().toString() else r1(x).toString()
    fun kmRange(s: Session) = when { s.kmLo == null && s.kmHi == null -> null; s.kmLo == s.kmHi || s.kmLo == null -> "${trimKm(s.kmHi!!)} km"
        else -> "${trimKm(s.kmLo)}–${trimKm(s.kmHi ?: s.kmLo)} km" }
    fun raceName(k: String?) = when (k) { "5k" -> "5K"; "10k" -> "10K"; "half_marathon", "half" -> "Half marathon"; "marathon" -> "Marathon"; else -> k ?: "Race" }

    private fun fromOverride(u: User, o: JSONObject): Session {
        val type = o.str("workout_type") ?: "run"
        val st = o.optJSONObject("structure")
        var km = o.num("distance_km")
        if (km == null && st != null) km = structureKm(st)
        val zone = o.str("zone")
        val pace = (zone?.let { zonePaceRange(u, it) } ?: zonePaceRange(u, "easy"))?.let { (it.first + it.second) / 2 } ?: 400.0
        val dur = o.num("duration_min")?.toInt() ?: km?.let { (it * pace / 60).toInt() } ?: if (type == "strength") 40 else 0
        val who = if (o.str("provenance") == "coach") "Your coach" else "You"
        return Session(type, o.str("label") ?: type.replaceFirstChar { it.uppercase() }, km, km, zone, dur,
            o.str("reason") ?: st?.str("notes") ?: zone?.let { "${ZONE_LABEL[it] ?: it} effort" } ?: "",
            o.str("reason") ?: "$who set this session.", o.str("provenance") ?: "self", st)
    }

    private fun structureKm(st: JSONObject): Double {
        var km = (st.optJSONObject("warm_up")?.num("distance_km") ?: 0.0) + (st.optJSONObject("cool_down")?.num("distance_km") ?: 0.0)
        st.optJSONArray("sets")?.objects()?.forEach { s ->
            val reps = s.optInt("reps", 1)
            km += reps * (s.num("distance_km") ?: 0.0) + (reps - 1).coerceAtLeast(0) * (s.optJSONObject("recovery")?.num("distance_km") ?: 0.0)
        }
        return r2(km)
    }

    fun done(u: User, d: LocalDate, s: Session?): Boolean = Store.acts(u).any { it.date == d && (s?.type != "strength" || it.sport == "WeightTraining") }

    fun lines(s: Session, u: User): List<String> = listOfNotNull(kmRange(s), s.zone?.let { z -> zonePaceRange(u, z)?.let { "${s.zoneLabel} ${rangeStr(it)}" } ?: s.zoneLabel },
        s.shortDesc.takeIf { it.isNotBlank() && it != "${s.zoneLabel} effort" })

    /** Structure steps for a session (structured overrides are rendered from their sets). */
    fun structure(u: User, s: Session): JSONObject {
        val pace = s.zone?.let { zonePaceRange(u, it) }
        val easy = rangeStr(zonePaceRange(u, "easy"))
        val st = s.structure
        val steps = ArrayList<JSONObject>()
        if (st != null) {
            st.optJSONObject("warm_up")?.num("distance_km")?.let { steps += obj("kind" to "warmup", "summary" to "${trimKm(it)} km warm-up", "pace_label" to easy) }
            st.optJSONArray("sets")?.objects()?.forEach { x ->
                val amt = x.num("distance_km")?.let { "${trimKm(it)} km" } ?: x.num("duration_min")?.let { "${trimKm(it)} min" } ?: ""
                val rec = x.optJSONObject("recovery")?.let { r -> r.num("distance_km")?.let { "${trimKm(it)} km jog" } ?: r.num("duration_min")?.let { "${trimKm(it)} min jog" } }
                steps += obj("kind" to (x.str("kind") ?: "work"), "summary" to "${x.optInt("reps", 1)} × $amt @ ${x.str("effort") ?: "effort"}",
                    "pace_label" to x.str("pace"), "recovery_summary" to (rec ?: "continuous"))
            }
            st.optJSONObject("cool_down")?.num("distance_km")?.let { steps += obj("kind" to "cooldown", "summary" to "${trimKm(it)} km cool-down", "pace_label" to easy) }
        } else when (s.type) {
            "interval", "tempo", "time_trial" -> {
                val work = when (s.type) { "interval" -> "${((s.estKm ?: 8.0) - 4).toInt().coerceAtLeast(3)} × 1 km"
                    "tempo" -> "${trimKm(roundHalf(((s.estKm ?: 6.0) - 3).coerceAtLeast(2.0)))} km"; else -> "3 km all-out" }
                steps += obj("kind" to "warmup", "summary" to "1.5 km warm-up", "pace_label" to easy, "recovery_summary" to "continuous")
                steps += obj("kind" to "work", "summary" to "$work @ ${s.zoneLabel}", "pace_label" to rangeStr(pace),
                    "recovery_summary" to if (s.type == "interval") "400 m jog" else "continuous")
                steps += obj("kind" to "cooldown", "summary" to "1.5 km cool-down", "pace_label" to easy, "recovery_summary" to "continuous")
            }
            "rest" -> {}
            "strength" -> steps += obj("kind" to "work", "summary" to "${s.durationMin} min strength: squats, lunges, calf raises, core", "recovery_summary" to "continuous")
            else -> steps += obj("kind" to "work", "summary" to "${kmRange(s) ?: "${s.durationMin} min"} @ ${s.zoneLabel ?: "easy"}", "pace_label" to rangeStr(pace),
                "recovery_summary" to "continuous")
        }
        val out = obj("title" to s.label, "zone_label" to s.zoneLabel, "duration_min" to s.durationMin, "pace_label" to rangeStr(pace),
            "summary" to s.shortDesc, "notes" to st?.str("notes"), "km_lo" to s.kmLo, "km_hi" to s.kmHi, "steps" to steps)
        if (st != null) for (k in st.keys()) if (!out.has(k)) out.put(k, st.get(k))
        if (st != null) out.put("kind", "coach")
        return out
    }

    fun structureJson(u: User, date: LocalDate): JSONObject {
        val s = sessionFor(u, date) ?: return obj("session" to null, "has_plan" to false)
        return obj("date" to isoDate(date), "session" to obj("type" to s.type, "km_lo" to s.kmLo, "km_hi" to s.kmHi, "zone" to s.zone,
            "provenance" to s.provenance, "summary_line" to lines(s, u).joinToString(" · "), "est_total_km" to s.estKm,
            "est_total_min" to s.durationMin, "title" to s.label, "label" to s.label, "zone_label" to s.zoneLabel, "duration_min" to s.durationMin),
            "structure" to if (s.type == "rest") null else structure(u, s))
    }

    private fun choice(id: String, s: Session) = obj("id" to id, "emoji" to when (s.type) { "rest" -> "😴"; "strength" -> "🏋️"; "mobility" -> "🧘"; "long" -> "🛣️"
        "interval", "time_trial" -> "⚡"; "tempo" -> "🔥"; "race" -> "🏁"; else -> "🏃" }, "label" to s.label, "short_desc" to s.shortDesc,
        "duration_min" to s.durationMin, "km_lo" to s.kmLo, "km_hi" to s.kmHi, "zone" to s.zone, "type" to s.type, "reason" to s.reason)

    private fun today(u: User): JSONObject {
        val d = Store.today()
        val s = sessionFor(u, d)
        val choices = ArrayList<JSONObject>()
        var rec: String? = null
        if (s != null) {
            choices += choice("planned", s); rec = "planned"
            val ready = Metrics.readiness(u, d)
            if (s.type != "rest" && s.type != "strength") {
                val km = roundHalf(((s.estKm ?: 6.0) * 0.6).coerceAtLeast(3.0))
                val pace = zonePaceRange(u, "recovery")?.let { (it.first + it.second) / 2 } ?: 420.0
                choices += choice("easier", Session("recovery", "Recovery run", km, km, "recovery", (km * pace / 60).toInt(), "Short and very easy",
                    "A lighter option if you feel tired.", "plan"))
                choices += choice("rest", Session("rest", "Rest day", null, null, null, 0, "Recovery and sleep", "Take the day off if something hurts.", "plan"))
                if (ready != null && ready.second == "low") rec = "easier"
            } else if (s.type == "rest") {
                choices += choice("mobility", Session("mobility", "Mobility", null, null, null, 20, "Hips, ankles and calves", "Gentle movement helps recovery.", "plan"))
            }
        }
        return obj("today" to obj("weekday" to d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH), "date" to isoDate(d),
            "recommended_id" to rec, "choices" to choices), "needs_intake" to (u.intake == null), "has_plan" to (s != null))
    }

    private fun week(u: User): JSONObject {
        val ws = Store.weekStart(Store.today())
        return obj("week_start" to isoDate(ws), "target_km" to if (hasPlan(u)) weeklyTarget(u) else null, "days" to (0L..6L).map { ws.plusDays(it) }.map { d ->
            val s = sessionFor(u, d)
            obj("date" to isoDate(d), "completed" to done(u, d, s),
                "workout" to s?.takeIf { it.type != "rest" }?.let { obj("label" to it.label, "short_desc" to it.shortDesc, "type" to it.type, "km_lo" to it.kmLo, "km_hi" to it.kmHi) })
        })
    }

    fun calendar(u: User, year: Int, month: Int, plan: Boolean): JSONObject {
        val first = LocalDate.of(year, month, 1); val last = first.plusMonths(1).minusDays(1)
        val acts = Store.actsBetween(u, first, last).sortedBy { it.start }
        val days = JSONObject()
        acts.groupBy { it.date.dayOfMonth }.forEach { (d, l) -> days.put(d.toString(), arr(l.map {
            obj("id" to it.id, "name" to it.name, "type" to it.sport, "distance_km" to r2(it.km), "duration_min" to r1(it.minutes), "avg_hr" to it.avgHr)
        })) }
        val out = obj("year" to year, "month" to month, "days" to days, "activities" to acts.map {
            obj("id" to it.id, "name" to it.name, "start_date" to Activities.localStart(it), "distance" to r1(it.distanceM),
                "sport_type" to it.sport, "moving_time" to it.movingS, "average_heartrate" to it.avgHr)
        })
        if (plan) {
            out.put("planned", arr(generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.mapNotNull { d ->
                sessionFor(u, d)?.takeIf { it.type != "rest" }?.let { s ->
                    obj("date" to isoDate(d), "type" to s.type, "label" to s.label, "distance_km" to s.estKm, "lines" to lines(s, u),
                        "letter" to s.letter, "est_km" to s.estKm, "time_trial" to s.timeTrial)
                }
            }.toList()))
            if (hasPlan(u)) out.put("week_targets", JSONObject().apply {
                var w = Store.weekStart(first); while (!w.isAfter(last)) { put(isoDate(w), weeklyTarget(u, w)); w = w.plusWeeks(1) }
            })
        }
        return out
    }

    private fun setOverride(u: User, date: String, b: JSONObject, provenance: String) {
        parseDate(date) ?: throw HttpError(400, "Date must be YYYY-MM-DD")
        val type = b.str("workout_type") ?: throw HttpError(400, "workout_type is required")
        val o = obj("workout_type" to type, "label" to (b.str("label") ?: type), "distance_km" to b.num("distance_km"),
            "duration_min" to b.num("duration_min"), "zone" to b.str("zone"), "reason" to b.str("reason"),
            "structure" to b.optJSONObject("structure"), "provenance" to provenance)
        u.plans[date.take(10)] = o
    }

    fun coachSet(coach: User, ath: User, date: String, b: JSONObject) {
        setOverride(ath, date, b, "coach")
        Store.inboxEvent(ath, "plan_change", "${coach.name} updated your plan", "${b.str("label") ?: "Session"} on ${date.take(10)}", "workout_day/${date.take(10)}")
        ath.notes += Note(coach.id, "I set ${b.str("label") ?: "a session"} for ${date.take(10)}." + (b.str("reason")?.let { " $it" } ?: ""), Store.nowIso())
    }

    // ---- Goals ----

    private fun feasibility(u: User, raceType: String, targetS: Int, date: String?): JSONObject {
        val d = raceM(raceType) ?: throw HttpError(400, "Unknown race_type '$raceType'")
        val v = vdot(u)
        val weeks = parseDate(date)?.let { ChronoUnit.WEEKS.between(Store.today(), it).toInt() }
        val limiters = ArrayList<String>()
        val vol = weeklyTarget(u)
        val needVol = when { d >= 42195 -> 40.0; d >= 21097 -> 25.0; d >= 10000 -> 15.0; else -> 10.0 }
        if (vol < needVol) limiters += "Weekly volume of ${trimKm(vol)} km is low for a ${raceName(raceType)} (aim for $needVol km or more)."
        Activities.acwr(u)?.takeIf { it > 1.5 }?.let { limiters += "Training load is rising fast (ACWR ${r2(it)})." }
        Metrics.aisriIndex(u)?.takeIf { it < 60 }?.let { limiters += "AISRI index $it points to injury risk." }
        if (weeks != null && weeks < 4) limiters += "Less than four weeks to race day."
        if (v == null) return obj("feasibility" to obj("verdict" to "unknown", "limiters" to limiters,
            "message" to "Run a time trial or log a race so your current fitness can be estimated.", "weeks_remaining" to weeks))
        val goalV = vdotOf(d, targetS.toDouble())
        val est = raceTime(v, d)
        val gainPerWeek = 0.25
        val reachV = v + gainPerWeek * (weeks ?: 12).coerceIn(0, 24)
        val achievable = raceTime(reachV, d)
        val needed = Math.ceil(((goalV - v) / gainPerWeek).coerceAtLeast(0.0)).toInt()
        val verdict = when { achievable <= targetS -> "achievable"; achievable <= targetS * 1.03 -> "stretch"; else -> "unrealistic" }
        return obj("feasibility" to obj("est_current_time_formatted" to clock(est.toInt()), "achievable_time_formatted" to clock(achievable.toInt()),
            "improvement_needed_pct" to r1((est / targetS - 1) * 100), "weeks_needed_for_goal" to needed, "verdict" to verdict,
            "current_vdot" to r1(v), "goal_vdot" to r1(goalV), "limiters" to limiters,
            "message" to "From VDOT ${r1(v)} you would run about ${clock(est.toInt())} today; ${clock(targetS)} needs VDOT ${r1(goalV)}" +
                (weeks?.let { ", and $it weeks of training could bring about ${clock(achievable.toInt())}." } ?: ".")))
    }

    // ---- Personal bests ----

    private fun bests(u: User): Map<String, Pair<Double, Pair<String, Activity?>>> {
        val out = HashMap<String, Pair<Double, Pair<String, Activity?>>>()
        for ((k, m) in RACE_M) {
            for (a in Store.runs(u)) bestEffort(a, m)?.let { t -> if (t < (out[k]?.first ?: Double.MAX_VALUE)) out[k] = t to (isoDate(a.date) to a) }
            u.races[k]?.let { (t, d) -> if (t < (out[k]?.first ?: Double.MAX_VALUE)) out[k] = t.toDouble() to (d to null) }
        }
        return out
    }

    private fun runJson(a: Activity) = obj("dist_km" to r2(a.km), "time_formatted" to clock(a.movingS), "pace" to Activities.pace(a),
        "date" to isoDate(a.date), "name" to a.name, "source" to a.source)

    private fun bestsFull(u: User): JSONObject {
        val b = bests(u); val v = vdot(u); val runs = Store.runs(u)
        val rt = JSONObject()
        for (k in listOf("5k", "10k", "half_marathon", "marathon")) {
            val e = b[k]
            rt.put(k, obj("actual" to e?.let { (t, x) -> obj("time_formatted" to clock(t.toInt()), "date" to x.first,
                "activity" to (x.second?.let { runJson(it) } ?: obj("dist_km" to r2(RACE_M[k]!! / 1000), "time_formatted" to clock(t.toInt()), "date" to x.first, "source" to "logged"))) },
                "projected" to v?.let { clock(raceTime(it, RACE_M[k]!!).toInt()) }))
        }
        val weekKm = runs.groupBy { Store.weekStart(it.date) }.mapValues { (_, l) -> l.sumOf { it.km } }
        val lifetime = runs.sumOf { it.km }
        val longest = runs.maxByOrNull { it.distanceM }
        val fastest = runs.filter { it.distanceM >= 1000 && it.movingS > 0 }.minByOrNull { it.movingS / it.distanceM }
        fun ach(id: String, group: String, tier: String, title: String, detail: String, value: Double, target: Double, date: String?) =
            obj("id" to id, "group" to group, "tier" to tier, "title" to title, "detail" to detail, "earned" to (value >= target),
                "progress" to r2((value / target).coerceAtMost(1.0)), "earned_date" to if (value >= target) date else null)
        fun dateWhenKm(target: Double): String? { var s = 0.0; for (a in runs.sortedBy { it.start }) { s += a.km; if (s >= target) return isoDate(a.date) }; return null }
        val achievements = listOf(100.0 to "bronze", 500.0 to "silver", 1000.0 to "gold").map { (t, tier) ->
            ach("km_${t.toInt()}", "distance", tier, "${t.toInt()} km club", "Run ${t.toInt()} km in total", lifetime, t, dateWhenKm(t))
        } + listOf(10.0 to "bronze", 50.0 to "silver", 100.0 to "gold").map { (t, tier) ->
            ach("runs_${t.toInt()}", "consistency", tier, "${t.toInt()} runs", "Log ${t.toInt()} runs", runs.size.toDouble(), t,
                runs.sortedBy { it.start }.getOrNull(t.toInt() - 1)?.let { isoDate(it.date) })
        } + listOf("5k" to 5000.0, "10k" to 10000.0, "half_marathon" to 21097.5, "marathon" to 42195.0).map { (k, m) ->
            ach("first_$k", "milestone", "gold", "First ${raceName(k)}", "Run ${r1(m / 1000)} km in one go", (longest?.distanceM ?: 0.0), m * 0.99,
                runs.filter { it.distanceM >= m * 0.99 }.minByOrNull { it.start }?.let { isoDate(it.date) })
        }
        return obj("personal_bests" to obj("race_times" to rt, "longest_run" to longest?.let { runJson(it) },
            "fastest_pace" to fastest?.let { obj("pace_per_km" to Activities.pace(it), "activity" to runJson(it)) },
            "runs_count" to runs.size, "lifetime_km" to r1(lifetime), "total_activities" to Store.acts(u).size,
            "best_week_km" to r1(weekKm.values.maxOrNull() ?: 0.0), "achievements" to achievements))
    }

    // ---- Plan files: rows of date, type, label, distance_km[, duration_min, zone, notes, athlete e-mail] ----

    private fun planRows(name: String, data: ByteArray): List<List<String>> {
        if (name.lowercase().endsWith(".xlsx") || (data.size > 2 && data[0] == 'P'.code.toByte() && data[1] == 'K'.code.toByte())) {
            val parts = HashMap<String, ByteArray>()
            ZipInputStream(ByteArrayInputStream(data)).use { z -> while (true) { val e = z.nextEntry ?: break; parts[e.name] = z.readBytes() } }
            val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            fun doc(b: ByteArray) = f.newDocumentBuilder().parse(ByteArrayInputStream(b)).documentElement
            val shared = parts["xl/sharedStrings.xml"]?.let { doc(it).getElementsByTagNameNS("*", "si") }?.let { l -> (0 until l.length).map { l.item(it).textContent } } ?: emptyList()
            val sheet = parts.keys.filter { it.startsWith("xl/worksheets/sheet") }.minOrNull() ?: throw HttpError(400, "No worksheet in the file")
            val rows = doc(parts[sheet]!!).getElementsByTagNameNS("*", "row")
            return (0 until rows.length).map { i ->
                val cells = (rows.item(i) as org.w3c.dom.Element).getElementsByTagNameNS("*", "c")
                val out = ArrayList<String>()
                for (j in 0 until cells.length) {
                    val c = cells.item(j) as org.w3c.dom.Element
                    val col = c.getAttribute("r").takeWhile { it.isLetter() }.fold(0) { acc, ch -> acc * 26 + (ch - 'A' + 1) } - 1
                    while (out.size < col) out += ""
                    val v = c.getElementsByTagNameNS("*", "v").item(0)?.textContent ?: c.textContent
                    out += when (c.getAttribute("t")) { "s" -> shared.getOrElse(v.toInt()) { "" }; else -> v }
                }
                out
            }
        }
        return String(data, Charsets.UTF_8).lines().filter { it.isNotBlank() }.map { l -> l.split(if (';' in l && ',' !in l) ';' else ',').map { it.trim().trim('"') } }
    }

    private fun cellDate(s: String): LocalDate? = parseDate(s) ?: s.toDoubleOrNull()?.let { LocalDate.of(1899, 12, 30).plusDays(it.toLong()) }

    private fun uploadPlan(u: User, r: Req): JSONObject {
        val (name, data) = BackendServer.multipartFile(r)
        val rows = planRows(name, data).mapNotNull { row -> cellDate(row.getOrElse(0) { "" })?.let { it to row } }
        if (rows.isEmpty()) throw HttpError(400, "No plan rows found: expected date, workout type, label, distance km")
        val team = Coach.athletes(u)
        var count = 0
        val who = LinkedHashSet<String>()
        for ((d, row) in rows) {
            val b = obj("workout_type" to row.getOrNull(1)?.ifBlank { null }?.lowercase(), "label" to row.getOrNull(2)?.ifBlank { null },
                "distance_km" to row.getOrNull(3)?.toDoubleOrNull(), "duration_min" to row.getOrNull(4)?.toDoubleOrNull(),
                "zone" to row.getOrNull(5)?.ifBlank { null }?.lowercase(), "reason" to row.getOrNull(6)?.ifBlank { null })
            val email = row.getOrNull(7)?.ifBlank { null }
            val targets = when { email != null -> listOf(team.firstOrNull { it.email.equals(email, true) } ?: throw HttpError(400, "$email is not one of your athletes"))
                team.isNotEmpty() -> team; else -> listOf(u) }
            for (t in targets) { if (t == u) setOverride(u, isoDate(d), b, "self") else coachSet(u, t, isoDate(d), b); who += t.name }
            count++
        }
        return obj("ok" to true, "days" to count, "athletes" to who.toList())
    }

    // ---- Routes ----

    fun register() {
        route("GET", "/profile/today") { r -> today(r.user) }
        route("GET", "/profile/week-plan") { r -> week(r.user) }
        route("GET", "/profile/calendar") { r ->
            val y = r.q("year")?.toIntOrNull() ?: Store.today().year; val m = r.q("month")?.toIntOrNull() ?: Store.today().monthValue
            if (m !in 1..12) throw HttpError(400, "month must be 1–12")
            calendar(r.user, y, m, r.q("plan") != "false")
        }
        route("GET", "/profile/plan/structure") { r -> structureJson(r.user, r.q("date")?.let { parseDate(it) ?: throw HttpError(400, "Bad date") } ?: Store.today()) }
        route("POST", "/profile/plan/{date}") { r -> setOverride(r.user, r.p("date"), r.body, "self"); ok() }
        route("DELETE", "/profile/plan/{date}") { r -> r.user.plans.remove(r.p("date").take(10)); ok() }
        route("POST", "/profile/goals") { r ->
            val u = r.user; val b = r.body
            val type = b.str("race_type") ?: throw HttpError(400, "race_type is required")
            raceM(type) ?: throw HttpError(400, "Unknown race_type '$type'")
            val g = u.goal?.takeIf { it.raceType == type } ?: Goal(type, null, null)
            b.num("target_time_seconds")?.let { if (it <= 0) throw HttpError(400, "target_time_seconds must be positive"); g.targetS = it.toInt() }
            b.str("target_date")?.let { g.date = (parseDate(it) ?: throw HttpError(400, "target_date must be YYYY-MM-DD")).toString() }
            u.goal = g; ok()
        }
        route("POST", "/profile/goals/feasibility") { r ->
            feasibility(r.user, r.body.str("race_type") ?: throw HttpError(400, "race_type is required"),
                r.body.num("target_time_seconds")?.toInt()?.takeIf { it > 0 } ?: throw HttpError(400, "target_time_seconds is required"), r.body.str("target_date"))
        }
        route("GET", "/profile/pace-zones") { r ->
            val u = r.user; val g = u.goal
            val zones = JSONObject()
            mapOf("recovery" to "recovery", "easy" to "easy", "steady" to "marathon", "tempo" to "threshold", "race" to "race", "vo2max" to "interval")
                .forEach { (k, z) -> rangeStr(zonePaceRange(u, z), "")?.let { zones.put(k, obj("formatted" to it)) } }
            val rp = g?.let { raceM(it.raceType)?.let { d -> (g.targetS?.toDouble() ?: paceVdot(u)?.let { v -> raceTime(v, d) })?.let { t -> clock((t / (d / 1000)).toInt()) } } }
            obj("has_goal" to (g != null), "race_type" to g?.raceType, "target_time_formatted" to g?.targetS?.let { clock(it) }, "target_date" to g?.date,
                "vdot" to paceVdot(u)?.let { r1(it) }, "pace_zones" to obj("race_pace_formatted" to rp, "zones" to zones), "pace_table" to paceTable(paceVdot(u)))
        }
        route("GET", "/profile/training-paces") { r -> obj("vdot" to vdot(r.user)?.let { r1(it) }, "zones" to zoneRows(r.user)) }
        val trial = { r: Req, key: String, store: Boolean ->
            val d = r.body.num("distance_m") ?: throw HttpError(400, "distance_m is required")
            val t = r.body.num(key) ?: throw HttpError(400, "$key is required")
            if (d < 400 || d > 50000 || t <= 0) throw HttpError(400, "Enter a distance of 400 m–50 km and a time")
            val v = vdotOf(d, t)
            if (v !in 15.0..90.0) throw HttpError(400, "That time is outside the range VDOT covers")
            if (store) r.user.vdots += VdotRec(isoDate(Store.today()), r1(v), "time_trial")
            obj("vdot" to r1(v), "pace_table" to paceTable(v), "equivalents" to equivalents(v))
        }
        route("POST", "/time-trial") { r -> trial(r, "time_s", true) }
        route("POST", "/profile/time-trial") { r -> trial(r, "time_s", true) }
        route("POST", "/vdot") { r -> trial(r, "time", false) }
        route("POST", "/profile/vdot-calc") { r -> trial(r, "time_s", false) }
        route("GET", "/profile/personal-bests") { r ->
            val pb = JSONObject()
            bests(r.user).forEach { (k, e) -> pb.put(k, obj("time_formatted" to clock(e.first.toInt()), "date" to e.second.first, "source" to if (e.second.second == null) "logged" else "activity")) }
            obj("personal_bests" to pb)
        }
        route("GET", "/athlete/personal-bests") { r -> bestsFull(r.user) }
        val logRace = { u: User, key: String, t: Int, date: String? ->
            if (raceM(key) == null) throw HttpError(400, "Unknown distance '$key'")
            if (t <= 0) throw HttpError(400, "Time must be positive")
            val d = date?.let { parseDate(it) ?: throw HttpError(400, "Date must be YYYY-MM-DD") } ?: Store.today()
            if (d.isAfter(Store.today())) throw HttpError(400, "The date is in the future")
            if ((u.races[key]?.first ?: Int.MAX_VALUE) >= t) u.races[key] = t to isoDate(d)   // the best result per distance
        }
        route("POST", "/profile/log-race-result") { r ->
            logRace(r.user, r.body.str("distance") ?: "", r.body.num("time")?.toInt() ?: 0, r.body.str("date")); obj("status" to "saved")
        }
        route("POST", "/profile/personal-bests") { r ->
            val b = r.body.optJSONObject("bests") ?: throw HttpError(400, "bests is required")
            for (k in b.keys()) b.getJSONObject(k).let { logRace(r.user, k, it.num("time_seconds")?.toInt() ?: 0, it.str("date")) }
            obj("status" to "saved")
        }
        val intake = { r: Req ->
            val u = r.user; val b = r.body
            u.intake = b
            if (!hasPlan(u)) {
                fun keys(a: String) = b.optJSONArray(a)?.let { x -> (0 until x.length()).map { x.optString(it).trim().lowercase().take(3) } }?.filter { it in DAYS } ?: emptyList()
                val run = keys("running_days"); val str = keys("strength_days")
                for (d in DAYS) u.schedule.put(d, obj("rest" to (d !in run && d !in str), "long_run" to (run.size >= 3 && d == run.last()),
                    "am" to (if (d in run) listOf(obj("type" to "run")) else emptyList()), "pm" to (if (d in str) listOf(obj("type" to "strength")) else emptyList())))
            }
            b.str("running_history")?.let { if (u.experience == null) u.experience = it }
            ok()
        }
        route("POST", "/profile/triage/submit") { r -> intake(r) }
        route("POST", "/profile/intake") { r -> intake(r) }
        route("POST", "/profile/upload-plan") { r -> uploadPlan(r.user, r) }
        route("POST", "/coach/plan/upload") { r -> uploadPlan(r.user, r) }
    }
}
