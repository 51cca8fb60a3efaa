/*
 * Stand-in backend (see BackendServer.kt): activities — recording, file uploads, lists, detail, splits,
 * analysis, plan accuracy, feedback, summaries, running dynamics, training load and ACWR.
 * Weather and heat need an outside weather service, so they answer available:false.
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject

object Activities {
    fun register() {
        route("POST", "/profile/activities/record") { r ->
            val b = r.body
            val dist = b.num("distance_m") ?: 0.0
            val moving = b.num("moving_time_s")?.toInt() ?: throw HttpError(400, "moving_time_s is required")
            if (dist < 0 || moving < 0) throw HttpError(400, "Distance and time must not be negative")
            val start = b.str("start_time")?.let { runCatching { Instant.parse(it) }.getOrNull() ?: throw HttpError(400, "start_time must be ISO-8601") }
            val logDate = b.str("log_date")?.let { parseDate(it) ?: throw HttpError(400, "log_date must be YYYY-MM-DD") }
            val date = logDate ?: start?.atZone(Store.zone)?.toLocalDate() ?: Store.today()
            // Without a start time the run is taken to have ended now (on log_date's calendar day when one is given).
            val ended = Instant.now().minusSeconds(moving.toLong())
            val startAt = start ?: logDate?.atTime(ended.atZone(Store.zone).toLocalTime())?.atZone(Store.zone)?.toInstant() ?: ended
            val raw = b.optJSONArray("points")?.objects()?.map { Pt(it.num("lat"), it.num("lng"), it.num("t")) } ?: emptyList()
            val (a, dup) = create(r.user, b.str("name") ?: "Run", sportOf(b.str("workout_type")), startAt, date, dist, moving,
                b.num("elapsed_time_s")?.toInt() ?: moving, b.num("avg_heartrate"), b.num("max_heartrate"), b.num("rpe")?.toInt(),
                b.str("source") ?: "app", withDistances(raw, dist), null)
            obj("activity_id" to a.id, "duplicate" to dup)
        }
        for (kind in listOf("fit", "tcx", "gpx")) route("POST", "/activities/upload-$kind-auth") { r ->
            val owner = r.q("athlete_id")?.takeIf { it != r.user.id }?.let { Coach.athleteOf(r.user, it) } ?: r.user
            val (fileName, bytes) = BackendServer.multipartFile(r)
            if (!fileName.lowercase().removeSuffix(".gz").endsWith(".$kind")) throw HttpError(400, "Expected a .$kind file, got $fileName")
            val f = Files.parse(fileName, bytes)
            if (f.distanceM <= 0 && f.movingS <= 0) throw HttpError(400, "The file holds no distance or time")
            val name = f.name ?: "${partOfDay(f.start)} ${label(f.sport)}"
            val (a, dup) = create(owner, name, f.sport, f.start, f.start.atZone(Store.zone).toLocalDate(), f.distanceM, f.movingS,
                f.elapsedS, f.avgHr, f.maxHr, null, "file:$kind", f.points, f.calories)
            obj("activity" to obj("id" to a.id, "name" to a.name, "activity_type" to a.sport, "distance_km" to r2(a.km),
                "distance_m" to a.distanceM, "duplicate" to dup))
        }
        route("GET", "/profile/activities") { r -> list(r.user, r.q("limit")) }
        route("GET", "/coach/athletes/{aid}/activities") { r -> list(Coach.athleteOf(r.user, r.p("aid")), r.q("limit")) }
        route("GET", "/profile/activities/{id}") { r ->
            Store.visibleActivity(r.user, r.id("id")).let { detail(it).put("is_mine", it.userId == r.user.id) }
        }
        route("GET", "/coach/athletes/{aid}/activities/{id}") { r -> detail(coachAct(r)) }
        route("GET", "/profile/activities/{id}/analysis") { r -> analysis(Store.visibleActivity(r.user, r.id("id"))) }
        route("GET", "/coach/athletes/{aid}/activities/{id}/analysis") { r -> analysis(coachAct(r)) }
        val noWeather = obj("available" to false, "reason" to "No weather service can be reached from this server.")
        route("GET", "/profile/activities/{id}/weather") { r -> Store.visibleActivity(r.user, r.id("id")); noWeather }
        route("GET", "/coach/athletes/{aid}/activities/{id}/weather") { r -> coachAct(r); noWeather }
        route("GET", "/profile/heat") { noWeather }
        route("GET", "/profile/activities/{id}/accuracy") { r -> accuracy(Store.visibleActivity(r.user, r.id("id"))) }
        route("GET", "/profile/activities/{id}/workout-accuracy") { r -> workoutAccuracy(Store.visibleActivity(r.user, r.id("id"))) }
        route("GET", "/coach-kura/splits/{id}") { r -> splitsJson(Store.visibleActivity(r.user, r.id("id"))) }
        route("DELETE", "/profile/activities/{id}") { r ->
            val a = Store.ownActivity(r.user, r.id("id"))
            Store.activities.remove(a.id); Store.posts.removeIf { it.activityId == a.id }; ok()
        }
        route("GET", "/profile/activity-summary") { r -> summary(r.user) }
        route("GET", "/profile/dynamics") { r -> dynamics(r.user, r.q("days")?.toLongOrNull() ?: 90) }
        route("GET", "/profile/acwr") { r -> obj("load_value" to acwr(r.user)?.let { r2(it) }, "acute_km" to r1(acuteKm(r.user)), "chronic_weekly_km" to r1(chronicKm(r.user))) }
        route("GET", "/profile/activities/{id}/feedback") { r ->
            val f = Store.ownActivity(r.user, r.id("id")).feedback ?: return@route obj("exists" to false)
            JSONObject(f.toString()).put("exists", true)
        }
        route("POST", "/profile/activities/{id}/feedback") { r ->
            val a = Store.ownActivity(r.user, r.id("id"))
            val f = JSONObject()
            for (k in listOf("rpe", "leg_heaviness", "soreness", "breathing_strain")) r.body.num(k)?.let {
                if (it < 0 || it > 10) throw HttpError(400, "$k must be 0–10")
                f.put(k, it.toInt())
            }
            val strain = listOf("rpe", "leg_heaviness", "soreness", "breathing_strain").mapNotNull { f.num(it) }.average().takeIf { !it.isNaN() } ?: 0.0
            val hours = (12 + strain * 4.8 * (a.minutes / 60.0).coerceIn(0.5, 3.0)).toInt()
            f.put("session_response_label", when { strain >= 8 -> "Very hard"; strain >= 6 -> "Hard"; strain >= 4 -> "Moderate"; else -> "Easy" })
            f.put("estimated_recovery_hours", hours)
            a.feedback = f; ok()
        }
    }

    private fun coachAct(r: Req): Activity {
        val ath = Coach.athleteOf(r.user, r.p("aid"))
        return Store.activities[r.id("id")]?.takeIf { it.userId == ath.id } ?: throw HttpError(404, "Activity not found")
    }

    fun sportOf(t: String?): String = when (t?.lowercase()) {
        null, "", "run", "running" -> "Run"
        "strength", "gym", "weighttraining" -> "WeightTraining"
        "walk", "walking" -> "Walk"
        "ride", "cycling", "bike" -> "Ride"
        "mobility", "yoga" -> "Yoga"
        else -> t.replaceFirstChar { it.uppercase() }
    }

    private fun label(sport: String) = when (sport) { "WeightTraining" -> "Strength"; else -> sport }
    private fun partOfDay(i: Instant) = when (i.atZone(Store.zone).hour) { in 4..11 -> "Morning"; in 12..16 -> "Afternoon"; in 17..21 -> "Evening"; else -> "Night" }

    /** Cumulative distances along recorded points, scaled to the distance the app measured. */
    private fun withDistances(raw: List<Pt>, total: Double): List<Pt> {
        var cum = 0.0
        val c = raw.mapIndexed { i, p -> if (i > 0 && p.lat != null && raw[i - 1].lat != null) cum += haversine(raw[i - 1].lat!!, raw[i - 1].lng!!, p.lat, p.lng!!); cum }
        val k = if (cum > 0 && total > 0) total / cum else 1.0
        return raw.mapIndexed { i, p -> Pt(p.lat, p.lng, p.t, c[i] * k) }
    }

    /** Stores an activity; the same start (±2 min) and distance (±3 %) as one the user already has is a duplicate. */
    fun create(u: User, name: String, sport: String, start: Instant, date: LocalDate, distM: Double, movingS: Int, elapsedS: Int,
               avgHr: Double?, maxHr: Double?, rpe: Int?, source: String, pts: List<Pt>, calories: Double?): Pair<Activity, Boolean> {
        Store.acts(u).firstOrNull {
            Math.abs(ChronoUnit.SECONDS.between(it.start, start)) <= 120 && it.sport == sport &&
                Math.abs(it.distanceM - distM) <= maxOf(50.0, 0.03 * distM)
        }?.let { return it to true }
        val a = Activity(Store.nextId(), u.id, name, sport, start, date, distM, movingS, elapsedS, avgHr, maxHr, rpe, source, pts)
        a.feedback = rpe?.let { JSONObject().put("rpe", it) }
        calories?.let { calorieMap[a.id] = it }
        Store.activities[a.id] = a
        Challenges.onActivity(u)
        // Coach Kura's post-run note: the inbox link opens the debrief of the latest run.
        if (a.isRun) Store.inboxEvent(u, "debrief", "Your run debrief is ready", name, "debrief")
        return a to false
    }

    private val calorieMap = HashMap<Long, Double>()

    fun polyline(a: Activity): String? = a.points.filter { it.lat != null && it.lng != null }.takeIf { it.size >= 2 }
        ?.let { encodePolyline(it.map { p -> p.lat!! to p.lng!! }) }

    fun pace(a: Activity): String? = if (a.isRun || a.sport == "Walk") paceStr(paceOf(a.distanceM, a.movingS)) else null

    fun item(a: Activity): JSONObject = obj("id" to a.id, "name" to a.name, "type" to a.sport, "sport_type" to a.sport,
        "date" to isoDate(a.date), "start_date" to localStart(a), "distance_km" to r2(a.km), "pace" to pace(a),
        "duration_min" to r1(a.minutes), "avg_hr" to a.avgHr?.let { r1(it) }, "map" to obj("summary_polyline" to polyline(a)))

    fun localStart(a: Activity): String {
        val t = a.start.atZone(Store.zone).toLocalTime().withNano(0)
        return LocalDateTime.of(a.date, t).toString().let { if (it.length == 16) "$it:00" else it }
    }

    private fun list(u: User, limit: String?): JSONObject =
        obj("activities" to Store.acts(u).take(limit?.toIntOrNull()?.coerceIn(1, 500) ?: 20).map { item(it) })

    private fun mean(xs: List<Double>) = xs.takeIf { it.isNotEmpty() }?.average()

    fun cadence(a: Activity) = mean(a.points.mapNotNull { it.cad }.filter { it > 0 })

    fun elevationGain(a: Activity): Double? {
        val e = a.points.mapNotNull { it.ele }.takeIf { it.size >= 2 } ?: return null
        var gain = 0.0; var ref = e[0]
        for (x in e) { if (x - ref >= 1.0) { gain += x - ref; ref = x } else if (x < ref) ref = x }
        return r1(gain)
    }

    private fun detail(a: Activity): JSONObject {
        val cad = cadence(a)
        val stride = if (cad != null && a.movingS > 0) (a.distanceM / (a.movingS / 60.0)) / cad * 100 else null
        return obj("id" to a.id, "name" to a.name, "type" to a.sport, "date" to isoDate(a.date), "distance_km" to r2(a.km),
            "duration_min" to r1(a.minutes), "pace" to pace(a), "avg_hr" to a.avgHr?.let { r1(it) }, "max_hr" to a.maxHr,
            "cadence_spm" to cad?.let { r1(it) }, "stride_length_cm" to stride?.let { r1(it) },
            "elevation_gain_m" to elevationGain(a), "total_calories" to calorieMap[a.id], "source" to a.source,
            "map" to obj("summary_polyline" to polyline(a)), "has_garmin_premium" to false,
            "strava_push_requested" to a.pushedStrava)
    }

    // ---- Splits ----

    class Split(val index: Int, val distM: Double, val timeS: Double, val hr: Double?, val cad: Double?, val elev: Double?)

    /** Per-km splits from the timed stream (the last one partial). */
    fun splits(a: Activity): List<Split> {
        val s = a.points.filter { it.t != null && it.dist != null }
        if (s.size < 2 || a.distanceM < 200) return emptyList()
        val out = ArrayList<Split>()
        var mark = 0.0; var tMark = s[0].t!!; var from = 0
        fun close(i: Int, dEnd: Double, tEnd: Double) {
            val seg = s.subList(from, i + 1)
            val elev = seg.mapNotNull { it.ele }.let { if (it.size >= 2) it.last() - it.first() else null }
            out += Split(out.size + 1, dEnd - mark, tEnd - tMark, mean(seg.mapNotNull { it.hr }), mean(seg.mapNotNull { it.cad }), elev)
            mark = dEnd; tMark = tEnd; from = i
        }
        for (i in 1 until s.size) {
            val p = s[i - 1]; val q = s[i]
            while (q.dist!! >= mark + 1000) {
                val target = mark + 1000
                val f = if (q.dist - p.dist!! > 0) (target - p.dist) / (q.dist - p.dist) else 1.0
                close(i, target, p.t!! + f * (q.t!! - p.t))
            }
        }
        val last = s.last()
        if (last.dist!! - mark >= 100) close(s.size - 1, last.dist, last.t!!)
        return out
    }

    private fun splitsJson(a: Activity): JSONObject {
        val sp = splits(a)
        if (sp.isEmpty()) return obj("has_splits" to false, "splits" to emptyList<Any>(), "intervals" to emptyList<Any>(),
            "splits_note" to "This activity has no timed GPS track, so it has no splits.")
        val paces = sp.map { it.timeS / (it.distM / 1000) }
        val spread = (paces.maxOrNull()!! - paces.minOrNull()!!)
        val interval = sp.size >= 4 && spread > 60
        val avg = paces.average()
        val note = when {
            sp.size < 2 -> null
            paces.last() < paces.first() - 5 -> "Negative split: the last km was ${(paces.first() - paces.last()).toInt()} s/km faster than the first."
            paces.last() > paces.first() + 15 -> "The pace faded by ${(paces.last() - paces.first()).toInt()} s/km from the first km to the last."
            else -> "Even pacing: every km within ${spread.toInt()} s/km."
        }
        val ints = if (!interval) emptyList() else sp.mapIndexed { i, s ->
            obj("index" to i + 1, "type" to if (paces[i] < avg) "work" else "recovery", "time" to clock(s.timeS.toInt()), "time_s" to s.timeS.toInt(),
                "distance_km" to r2(s.distM / 1000), "pace" to paceStr(paces[i]), "pace_s_per_km" to paces[i].toInt())
        }
        val hrMax = hrMax(Store.user(a.userId))
        return obj("has_splits" to true, "total_time" to clock(a.movingS), "splits_note" to note, "is_interval_run" to interval,
            "splits" to sp.map { s ->
                val p = s.timeS / (s.distM / 1000)
                obj("split" to s.index, "distance_km" to r2(s.distM / 1000), "time" to clock(s.timeS.toInt()), "time_s" to s.timeS.toInt(),
                    "pace" to paceStr(p), "pace_s_per_km" to p.toInt(), "avg_hr" to s.hr?.let { r1(it) },
                    "hr_zone" to s.hr?.let { hrZone(it, hrMax) }, "cadence_spm" to s.cad?.let { r1(it) }, "elev_change_m" to s.elev?.let { r1(it) })
            }, "intervals" to ints)
    }

    fun hrMax(u: User): Int = u.age?.let { (208 - 0.7 * it).toInt() } ?: 190
    private fun hrZone(hr: Double, max: Int): Int = when (hr / max) { in 0.0..0.6 -> 1; in 0.6..0.7 -> 2; in 0.7..0.8 -> 3; in 0.8..0.9 -> 4; else -> 5 }

    // ---- Load: the same TSS / CTL / ATL as data/engine/TrainingLoad.kt, so server and app agree ----

    fun tss(a: Activity, u: User): Double {
        val thr = (hrMax(u) * 0.85)
        val i = a.avgHr?.takeIf { it > 0 }?.let { (it / thr) * (it / thr) } ?: 0.85
        return a.minutes * i
    }

    class Load(val ctl: Double, val atl: Double) { val tsb get() = ctl - atl }

    fun load(u: User, at: LocalDate = Store.today(), days: Long = 90): Load {
        val daily = Store.runs(u).groupBy { it.date }.mapValues { (_, l) -> l.sumOf { tss(it, u) } }
        var ctl = 0.0; var atl = 0.0
        var d = at.minusDays(days)
        while (!d.isAfter(at)) { val t = daily[d] ?: 0.0; ctl += (t - ctl) / 42.0; atl += (t - atl) / 7.0; d = d.plusDays(1) }
        return Load(ctl, atl)
    }

    fun formBand(l: Load): String = when { l.tsb > 5 -> "fresh"; l.tsb > -10 -> "neutral"; l.tsb > -25 -> "tired"; else -> "overreached" }

    fun acuteKm(u: User, at: LocalDate = Store.today()) = Store.kmBetween(u, at.minusDays(6), at)
    fun chronicKm(u: User, at: LocalDate = Store.today()) = Store.kmBetween(u, at.minusDays(27), at) / 4.0
    /** ACWR = 7-day km ÷ (28-day km / 4), as api/ComputeAcwr.kt. */
    fun acwr(u: User, at: LocalDate = Store.today()): Double? = chronicKm(u, at).takeIf { it > 0 }?.let { acuteKm(u, at) / it }

    // ---- Analysis and plan accuracy ----

    /** How an activity matched the day's plan: (has plan, distance %, duration %, overall %, session). */
    fun planMatch(a: Activity): Triple<Plan.Session?, Int?, Int?> {
        val u = Store.user(a.userId)
        val s = Plan.sessionFor(u, a.date, ignoreDone = true)?.takeIf { it.type != "rest" } ?: return Triple(null, null, null)
        fun pct(actual: Double, lo: Double?, hi: Double?): Int? {
            if (lo == null && hi == null) return null
            val l = lo ?: hi!!; val h = hi ?: lo!!
            if (l <= 0) return null
            return when { actual < l -> (actual / l * 100).toInt(); actual > h -> (h / actual * 100).toInt().coerceAtLeast(0); else -> 100 }
        }
        val dist = if (s.type == "strength") null else pct(a.km, s.kmLo, s.kmHi)
        val dur = s.durationMin.takeIf { it > 0 }?.let { pct(a.minutes, it * 0.9, it * 1.1) }
        return Triple(s, dist, dur)
    }

    private fun accuracy(a: Activity): JSONObject {
        val (s, dist, dur) = planMatch(a)
        val u = Store.user(a.userId)
        val rest = s == null && Plan.sessionFor(u, a.date, ignoreDone = true)?.type == "rest"
        if (s == null) return obj("has_plan" to false, "ran_on_rest_day" to (rest && a.isRun))
        val overall = listOfNotNull(dist, dur).takeIf { it.isNotEmpty() }?.average()?.toInt()
        return obj("has_plan" to true, "planned_type" to s.type, "planned_label" to s.label, "planned_zone" to s.zone,
            "planned_km_lo" to s.kmLo, "planned_km_hi" to s.kmHi, "planned_duration_min" to s.durationMin,
            "distance_pct" to dist, "duration_pct" to dur, "overall_pct" to overall, "ran_on_rest_day" to false)
    }

    /** Pace accuracy: the run's pace against the planned zone's pace range from the user's VDOT. */
    fun pacePct(a: Activity, s: Plan.Session): Int? {
        val (lo, hi) = Plan.zonePaceRange(Store.user(a.userId), s.zone ?: return null) ?: return null
        val p = paceOf(a.distanceM, a.movingS) ?: return null
        return when { p < lo -> (p / lo * 100).toInt(); p > hi -> (hi / p * 100).toInt(); else -> 100 }
    }

    private fun workoutAccuracy(a: Activity): JSONObject {
        val (s, dist, _) = planMatch(a)
        if (s == null) return obj("has_plan" to false)
        val pp = pacePct(a, s)
        val overall = listOfNotNull(dist, pp).takeIf { it.isNotEmpty() }?.average()?.toInt()
        val u = Store.user(a.userId)
        val range = s.zone?.let { Plan.zonePaceRange(u, it) }
        return obj("has_plan" to true, "is_structured" to (s.structure != null), "planned_label" to s.label, "planned_zone" to s.zone,
            "overall_pct" to overall, "distance_pct" to dist, "pace_pct" to pp,
            "distance_rows" to listOf(obj("label" to "Distance", "planned" to Plan.kmRange(s), "actual" to "${r2(a.km)} km",
                "delta" to s.estKm?.let { "%+.1f km".format(a.km - it) })),
            "pace_rows" to if (range == null) emptyList() else listOf(obj("label" to (s.zoneLabel ?: "Pace"),
                "planned" to "${paceStr(range.first)}–${paceStr(range.second)}", "actual" to pace(a),
                "delta" to paceOf(a.distanceM, a.movingS)?.let { p -> "%+d s/km".format((p - (range.first + range.second) / 2).toInt()) })))
    }

    private fun analysis(a: Activity): JSONObject {
        val u = Store.user(a.userId)
        val l = load(u, a.date)
        val (s, dist, _) = planMatch(a)
        val pp = s?.let { pacePct(a, it) }
        val range = s?.zone?.let { Plan.zonePaceRange(u, it) }
        val pace = paceOf(a.distanceM, a.movingS)
        val paceDelta = if (range != null && pace != null) (pace - (range.first + range.second) / 2).toInt() else null
        val prevHr = Store.runs(u).filter { it.id != a.id && it.avgHr != null && it.date.isBefore(a.date.plusDays(1)) }.take(5).mapNotNull { it.avgHr }
        val sp = splits(a)
        val adaptation = ArrayList<JSONObject>()
        if (sp.size >= 4) {
            val half = sp.size / 2
            val p1 = sp.take(half).let { x -> x.sumOf { it.timeS } / x.sumOf { it.distM } }
            val p2 = sp.drop(half).let { x -> x.sumOf { it.timeS } / x.sumOf { it.distM } }
            adaptation += obj("label" to "Pacing", "status" to if (p2 <= p1 * 1.03) "good" else "watch",
                "detail" to if (p2 <= p1 * 1.03) "You held your pace into the second half." else "The second half was ${((p2 / p1 - 1) * 100).toInt()}% slower.")
        }
        acwr(u, a.date)?.let { r ->
            adaptation += obj("label" to "Load", "status" to if (r > 1.5) "watch" else "good",
                "detail" to "Acute:chronic ratio ${r2(r)}" + if (r > 1.5) " — a sharp rise in volume." else " — within a safe range.")
        }
        val tsb = l.tsb
        return obj("name" to a.name, "date" to isoDate(a.date), "distance_km" to r2(a.km), "duration_min" to r1(a.minutes),
            "trimp" to r1(tss(a, u)),
            "workout" to s?.let {
                obj("status" to when { (dist ?: 100) < 80 && a.km < (it.kmLo ?: 0.0) -> "short"; (dist ?: 100) < 80 -> "long"
                    (pp ?: 100) < 90 -> "off_pace"; else -> "on_target" },
                    "label" to it.label, "pace_delta_sec" to paceDelta,
                    "hr_delta" to if (a.avgHr != null && prevHr.isNotEmpty()) r1(a.avgHr - prevHr.average()) else null,
                    "execution" to "Distance ${dist ?: "–"}% · pace ${pp ?: "–"}% of plan")
            },
            "fatigue" to obj("state" to formBand(l), "note" to "Form (TSB) ${r1(tsb)}: fitness ${r1(l.ctl)}, fatigue ${r1(l.atl)}.",
                "ctl" to r1(l.ctl), "atl" to r1(l.atl), "tsb" to r1(tsb)),
            "adaptation" to adaptation,
            "tomorrow" to when {
                tsb < -25 -> obj("action" to "rest", "reason" to "Fatigue is well above fitness (TSB ${r1(tsb)}).")
                tsb < -10 -> obj("action" to "easy", "reason" to "Keep tomorrow easy to absorb this load (TSB ${r1(tsb)}).")
                else -> obj("action" to "as_planned", "reason" to "Form is fine (TSB ${r1(tsb)}); follow the plan.")
            },
            "workout_accuracy" to s?.let { obj("overall_pct" to listOfNotNull(dist, pp).takeIf { x -> x.isNotEmpty() }?.average()?.toInt(),
                "pace_pct" to pp, "distance_pct" to dist, "planned_zone_label" to it.zoneLabel) })
    }

    // ---- Summaries and dynamics ----

    private fun summary(u: User): JSONObject {
        val acts = Store.acts(u)
        val today = Store.today()
        fun agg(l: List<Activity>) = Triple(r2(l.filter { it.isRun }.sumOf { it.km }), r1(l.sumOf { it.minutes }), l.size)
        val days = (29 downTo 0).map { today.minusDays(it.toLong()) }.map { d ->
            val (km, t, n) = agg(acts.filter { it.date == d }); obj("date" to isoDate(d), "km" to km, "count" to n, "time_min" to t)
        }
        val weeks = (11 downTo 0).map { Store.weekStart(today).minusWeeks(it.toLong()) }.map { w ->
            val (km, t, n) = agg(acts.filter { !it.date.isBefore(w) && it.date.isBefore(w.plusDays(7)) })
            obj("week_start" to isoDate(w), "km" to km, "time_min" to t, "count" to n)
        }
        val months = (11 downTo 0).map { today.withDayOfMonth(1).minusMonths(it.toLong()) }.map { m ->
            val (km, t, n) = agg(acts.filter { it.date.year == m.year && it.date.month == m.month })
            obj("month" to m.toString().take(7), "km" to km, "time_min" to t, "count" to n)
        }
        return obj("days" to days, "weeks" to weeks, "months" to months)
    }

    private fun dynamics(u: User, days: Long): JSONObject {
        val from = Store.today().minusDays(days)
        val runs = Store.runs(u).filter { !it.date.isBefore(from) }
        val metrics = ArrayList<JSONObject>()
        fun metric(key: String, label: String, unit: String, lo: Double, hi: Double, f: (Activity) -> Double?) {
            val samples = runs.mapNotNull { a -> f(a)?.let { a.date to it } }.sortedBy { it.first }
            if (samples.isEmpty()) return
            val m = samples.map { it.second }.average()
            val inRange = samples.count { it.second in lo..hi } * 100.0 / samples.size
            metrics += obj("key" to key, "label" to label, "unit" to unit, "mean" to r1(m), "in_range_pct" to r1(inRange),
                "status" to if (m in lo..hi) "good" else "watch", "target_low" to lo, "target_high" to hi,
                "samples" to samples.map { obj("date" to isoDate(it.first), "value" to r1(it.second)) })
        }
        metric("cadence", "Cadence", "spm", 165.0, 185.0) { cadence(it) }
        metric("stride_length", "Stride length", "cm", 90.0, 140.0) { a ->
            cadence(a)?.takeIf { a.movingS > 0 }?.let { c -> (a.distanceM / (a.movingS / 60.0)) / c * 100 } }
        return obj("activity_count" to runs.size, "metrics" to metrics)
    }
}
