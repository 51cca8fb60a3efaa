/*
 * Stand-in backend (see BackendServer.kt): AISRI pillar scores from posted assessments, readiness from
 * morning check-ins and health data, health-daily uploads, home metrics, report cards, leaderboards and
 * community rankings — all computed from what users posted.
 */
package com.ellavio.aisri.stubs

import com.ellavio.aisri.stubs.BackendServer.route
import java.time.LocalDate
import org.json.JSONObject

object Metrics {
    private val WEIGHTS = linkedMapOf("running" to 25, "strength" to 15, "balance" to 13, "rom" to 12, "mobility" to 10, "alignment" to 25)

    private fun lin(x: Double?, lo: Double, hi: Double): Double? = x?.let { ((it - lo) / (hi - lo) * 100).coerceIn(0.0, 100.0) }
    private fun avg(xs: List<Double?>): Double? = xs.filterNotNull().takeIf { it.isNotEmpty() }?.average()

    /** Pillar scores (0–100) from one assessment's raw test values. */
    private fun pillars(v: JSONObject): Map<String, Double?> {
        val sls = listOf(v.num("single_leg_squat_left"), v.num("single_leg_squat_right"))
        val asym = if (sls.all { it != null } && maxOf(sls[0]!!, sls[1]!!) > 0) 1 - Math.abs(sls[0]!! - sls[1]!!) / maxOf(sls[0]!!, sls[1]!!) else null
        return mapOf(
            "strength" to avg(listOf(lin(v.num("pushups_60s"), 0.0, 40.0), lin(sls[0], 0.0, 15.0), lin(sls[1], 0.0, 15.0),
                lin(v.num("plank_seconds"), 0.0, 120.0), lin(v.num("calf_raises_60s"), 0.0, 50.0)))?.let { s -> asym?.let { s * (0.8 + 0.2 * it) } ?: s },
            "balance" to avg(listOf(lin(v.num("single_leg_stand_open_left"), 0.0, 60.0), lin(v.num("single_leg_stand_open_right"), 0.0, 60.0),
                lin(v.num("single_leg_stand_closed_left"), 0.0, 30.0), lin(v.num("single_leg_stand_closed_right"), 0.0, 30.0))),
            "rom" to avg(listOf(lin(v.num("sit_and_reach_cm"), -20.0, 15.0), v.num("shoulder_reach_gap_cm")?.let { lin(20 - it, 0.0, 20.0) },
                lin(v.num("ankle_knee_to_wall_cm"), 0.0, 12.0))),
            "mobility" to avg(listOf(lin(v.num("straight_leg_raise_deg"), 30.0, 90.0),
                when (v.str("squat_depth")) { "full" -> 100.0; "parallel" -> 75.0; "quarter" -> 40.0; "cannot" -> 10.0; else -> null })),
        )
    }

    /** Running pillar: consistency over four weeks and a safe load ratio; null without runs. */
    private fun runningScore(u: User): Double? {
        val today = Store.today()
        val n = Store.runs(u).count { !it.date.isBefore(today.minusDays(27)) }
        if (n == 0) return null
        val consistency = (n / 12.0).coerceAtMost(1.0) * 100
        val r = Activities.acwr(u)
        val loadScore = when { r == null -> 70.0; r in 0.8..1.3 -> 100.0; r > 1.3 -> (100 - (r - 1.3) * 150).coerceAtLeast(0.0); else -> 70.0 }
        return 0.6 * consistency + 0.4 * loadScore
    }

    private fun scores(u: User): Map<String, Double?> {
        val last = u.assessments.lastOrNull()
        val p = last?.let { pillars(it.getJSONObject("values")) } ?: emptyMap()
        return WEIGHTS.keys.associateWith { k -> if (k == "running") runningScore(u) else p[k] }
    }

    private fun index(s: Map<String, Double?>): Int? {
        val scored = s.filter { it.value != null }
        if (scored.keys.none { it != "running" }) return null
        return (scored.entries.sumOf { it.value!! * WEIGHTS[it.key]!! } / scored.keys.sumOf { WEIGHTS[it]!! }).toInt()
    }

    fun aisriIndex(u: User): Int? = index(scores(u))

    private fun aisri(u: User): JSONObject {
        val s = scores(u); val i = index(s)
        return obj("aisri_index" to i, "status" to when { i == null -> null; i >= 80 -> "elite"; i >= 65 -> "strong"; i >= 50 -> "building"; else -> "foundation" },
            "risk" to when { i == null -> null; i >= 75 -> "low"; i >= 55 -> "moderate"; else -> "high" },
            "assessed_at" to u.assessments.lastOrNull()?.optString("assessed_at"),
            "pillars" to WEIGHTS.mapValues { (k, w) -> obj("score" to s[k]?.let { r1(it) }, "weight_pct" to w) })
    }

    // ---- Readiness ----

    private fun baseline(u: User, d: LocalDate, key: String, healthKey: String): Double? {
        val from = isoDate(d.minusDays(28)); val to = isoDate(d)
        val xs = u.checkins.subMap(from, to).values.mapNotNull { it.num(key) } + u.health.subMap(from, to).values.mapNotNull { it.num(healthKey) }
        return xs.takeIf { it.size >= 3 }?.average()
    }

    /** (composite 0–100, band) for [d] from that day's check-in and health values; null without a check-in. */
    fun readiness(u: User, d: LocalDate): Pair<Int, String>? {
        val c = u.checkins[isoDate(d)] ?: return null
        val h = u.health[isoDate(d)]
        val parts = ArrayList<Pair<Double, Double>>()
        c.num("subjective_feel")?.let { parts += lin(it, 1.0, 10.0)!! to 35.0 }
        c.num("sleep_quality")?.let { parts += lin(it, 1.0, 5.0)!! to 25.0 }
        (c.num("sleep_hours") ?: h?.num("sleep_min")?.let { it / 60 })?.let { parts += (it / 8.0 * 100).coerceAtMost(100.0) to 15.0 }
        val hrv = c.num("hrv_rmssd") ?: h?.num("hrv_rmssd")
        baseline(u, d, "hrv_rmssd", "hrv_rmssd")?.let { b -> hrv?.let { parts += lin(it / b, 0.7, 1.0)!! to 15.0 } }
        val rhr = c.num("rhr") ?: h?.num("rhr_true")
        baseline(u, d, "rhr", "rhr_true")?.let { b -> rhr?.let { parts += lin(b + 10 - it, 0.0, 10.0)!! to 10.0 } }
        if (parts.isEmpty()) return null
        val score = (parts.sumOf { it.first * it.second } / parts.sumOf { it.second }).toInt()
        return score to when { score >= 80 -> "high"; score >= 65 -> "good"; score >= 50 -> "moderate"; score >= 35 -> "low"; else -> "very_low" }
    }

    private fun checkIn(u: User, b: JSONObject): JSONObject {
        val feel = b.num("subjective_feel") ?: throw HttpError(400, "subjective_feel is required")
        val q = b.num("sleep_quality") ?: throw HttpError(400, "sleep_quality is required")
        if (feel !in 1.0..10.0) throw HttpError(400, "subjective_feel must be 1–10")
        if (q !in 1.0..5.0) throw HttpError(400, "sleep_quality must be 1–5")
        b.num("hrv_rmssd")?.let { if (it !in 1.0..300.0) throw HttpError(400, "hrv_rmssd must be 1–300 ms") }
        b.num("rhr")?.let { if (it !in 25.0..150.0) throw HttpError(400, "rhr must be 25–150 bpm") }
        b.num("sleep_hours")?.let { if (it !in 0.0..16.0) throw HttpError(400, "sleep_hours must be 0–16") }
        val d = b.str("check_in_date")?.let { parseDate(it) ?: throw HttpError(400, "check_in_date must be YYYY-MM-DD") } ?: Store.today()
        val row = JSONObject(b.toString()).put("date", isoDate(d)).put("logged_at", Store.nowIso())
        u.checkins[isoDate(d)] = row
        val (score, band) = readiness(u, d)!!
        return obj("ok" to true, "composite_score" to score, "readiness_band" to band)
    }

    private fun history(u: User, limit: Int): JSONObject = obj("history" to u.checkins.keys.toList().takeLast(limit).reversed().map { k ->
        val c = u.checkins[k]!!; val h = u.health[k]; val rd = readiness(u, LocalDate.parse(k))
        obj("date" to k, "composite_score" to rd?.first, "readiness_band" to rd?.second, "hrv_rmssd" to (c.num("hrv_rmssd") ?: h?.num("hrv_rmssd")),
            "rhr" to (c.num("rhr") ?: h?.num("rhr_true")), "sleep_hours" to (c.num("sleep_hours") ?: h?.num("sleep_min")?.let { r1(it / 60) }),
            "sleep_quality" to c.num("sleep_quality"), "subjective_feel" to c.num("subjective_feel"))
    })

    // ---- Health data ----

    private val RANGES = mapOf("steps" to 0.0..100000.0, "activeCaloriesKcal" to 0.0..10000.0, "distanceM" to 0.0..200000.0,
        "avgHeartRate" to 25.0..220.0, "sleep_min" to 0.0..1440.0, "rhr_true" to 25.0..150.0, "hrv_rmssd" to 1.0..300.0)

    private fun healthDaily(u: User, b: JSONObject): JSONObject {
        val days = b.optJSONArray("days")?.objects() ?: throw HttpError(400, "days is required")
        if (days.size > 60) throw HttpError(400, "At most 60 days per upload")
        var stored = 0; var skipped = 0; var failed = 0; var touched = false
        val results = days.map { d ->
            val date = parseDate(d.str("date"))
            if (date == null) { failed++; return@map obj("date" to d.str("date"), "status" to "failed", "rejected" to obj("date" to "not a date")) }
            val row = JSONObject(); val rejected = JSONObject()
            for ((k, range) in RANGES) d.num(k)?.let { if (it in range) row.put(k, it) else rejected.put(k, "outside ${range.start.toInt()}–${range.endInclusive.toInt()}") }
            d.optJSONObject("sleep_stages")?.let { ss ->
                val total = listOf("deep", "light", "rem", "awake").sumOf { ss.num(it) ?: 0.0 }
                if (total <= 1440) row.put("sleep_stages", ss) else rejected.put("sleep_stages", "more than 24 h")
            }
            val key = isoDate(date); val old = u.health[key]
            val merged = JSONObject(old?.toString() ?: "{}").also { m -> row.keys().forEach { m.put(it, row.get(it)) } }
            if (old != null && old.toString() == merged.toString()) skipped++ else {
                stored++; u.health[key] = merged
                if (key in u.checkins && listOf("rhr_true", "hrv_rmssd", "sleep_min").any { old?.opt(it)?.toString() != merged.opt(it)?.toString() }) touched = true
            }
            obj("date" to key, "rejected" to rejected.takeIf { it.length() > 0 })
        }
        return obj("ok" to (failed == 0), "received" to days.size, "stored" to stored, "skipped" to skipped, "failed" to failed,
            "readiness_touched" to touched, "days" to results)
    }

    // ---- Zones of run time, from pace against the user's VDOT paces ----

    /** Minutes per zone (easy/marathon/threshold/interval/repetition) over runs. */
    fun zoneMinutes(u: User, runs: List<Activity>): Map<String, Double>? {
        val v = Plan.vdot(u) ?: return null
        val bounds = listOf("repetition" to Plan.paceAt(v, 1.03), "interval" to Plan.paceAt(v, 0.93), "threshold" to Plan.paceAt(v, 0.84),
            "marathon" to Plan.paceAt(v, 0.75))
        val out = linkedMapOf("easy" to 0.0, "marathon" to 0.0, "threshold" to 0.0, "interval" to 0.0, "repetition" to 0.0)
        for (a in runs) {
            val sp = Activities.splits(a)
            val segs = if (sp.isNotEmpty()) sp.map { it.timeS / (it.distM / 1000) to it.timeS / 60 } else listOfNotNull(paceOf(a.distanceM, a.movingS)?.let { it to a.minutes })
            for ((pace, min) in segs) { val z = bounds.firstOrNull { pace <= it.second }?.first ?: "easy"; out[z] = out[z]!! + min }
        }
        return out
    }

    private fun pcts(m: Map<String, Double>): List<JSONObject> {
        val t = m.values.sum().takeIf { it > 0 } ?: return emptyList()
        return m.map { (z, v) -> obj("zone" to z, "pct" to Math.round(v / t * 100).toInt()) }
    }

    /** Planned sessions up to today in [from..to], and how many had an activity that day. */
    fun discipline(u: User, from: LocalDate, to: LocalDate): Pair<Int, Int> {
        var planned = 0; var done = 0
        var d = from
        val end = minOf(to, Store.today())
        while (!d.isAfter(end)) {
            val s = Plan.sessionFor(u, d)
            if (s != null && s.type != "rest") { planned++; if (Plan.done(u, d, s)) done++ }
            d = d.plusDays(1)
        }
        return planned to done
    }

    private fun band(pct: Int) = when { pct >= 85 -> "Locked in"; pct >= 60 -> "Consistent"; pct >= 30 -> "Building"; else -> "Off track" }

    private fun reportCard(u: User, period: String): JSONObject {
        val today = Store.today()
        val from = when (period) { "1m" -> today.minusMonths(1); "6m" -> today.minusMonths(6); "1y" -> today.minusYears(1); else -> today.minusDays(6) }
        val acts = Store.actsBetween(u, from, today); val runs = acts.filter { it.isRun }
        val v = Plan.vdot(u)
        val (planned, done) = discipline(u, from, today)
        val scored = runs.mapNotNull { a -> Activities.planMatch(a).let { (s, dist, _) -> s?.let { Triple(a, it, dist) } } }
        val pacePcts = scored.mapNotNull { (a, s, _) -> Activities.pacePct(a, s)?.let { s.zone to it } }
        val distPcts = scored.mapNotNull { it.third }
        val prev = Plan.vdotHistory(u).lastOrNull { it.date < isoDate(from) }?.vdot
        return obj("period" to period,
            "engine" to obj("value" to v?.let { r1(it) }, "insight" to when {
                v == null -> "Run a time trial or a hard effort so your engine can be measured."
                prev != null && v > prev -> "VDOT up ${r1(v - prev)} since the start of the period."
                prev != null && v < prev -> "VDOT down ${r1(prev - v)} since the start of the period."
                else -> "VDOT ${r1(v)}: easy pace ${Plan.zonePaceRange(u, "easy")?.let { paceStr(it.second) }}." }),
            "zones" to (zoneMinutes(u, runs)?.let { pcts(it) } ?: emptyList<Any>()),
            "consistency" to obj("completed_pct" to if (planned > 0) done * 100 / planned else null, "run_days" to runs.map { it.date }.distinct().size,
                "expected_days" to planned, "basis" to if (planned > 0) "planned sessions completed" else "no plan in this period"),
            "accuracy" to obj("overall_pct" to (pacePcts.map { it.second.toDouble() } + distPcts.map { it.toDouble() }).takeIf { it.isNotEmpty() }?.average()?.toInt(),
                "paces_pct" to pacePcts.takeIf { it.isNotEmpty() }?.map { it.second }?.average()?.toInt(),
                "distance_pct" to distPcts.takeIf { it.isNotEmpty() }?.average()?.toInt(), "scored_workouts" to scored.size,
                "per_zone" to pacePcts.groupBy { it.first }.map { (z, l) -> obj("zone" to z, "pct" to l.map { it.second }.average().toInt()) }),
            "history" to obj("runs" to runs.size, "distance_km" to r1(runs.sumOf { it.km }), "time_min" to r1(runs.sumOf { it.minutes }),
                "elevation_m" to r1(runs.mapNotNull { Activities.elevationGain(it) }.sum()), "avg_hr" to runs.mapNotNull { it.avgHr }.takeIf { it.isNotEmpty() }?.average()?.let { r1(it) },
                "cross_training" to acts.count { !it.isRun }),
            "acwr" to Activities.acwr(u)?.let { r2(it) })
    }

    // ---- Leaderboards: the caller's squad (self, people followed, co-athletes, coached athletes) ----

    fun squad(u: User): List<User> {
        val ids = LinkedHashSet<String>(); ids += u.id; ids += u.following
        Store.users.values.filter { o -> o.coaches.any { it in u.coaches } || u.id in o.coaches || o.id in u.coaches }.forEach { ids += it.id }
        return ids.mapNotNull { Store.users[it] }
    }

    private fun leaderboard(u: User, period: String, sort: String): JSONObject {
        val today = Store.today()
        val (from, to) = when (period) {
            "monthly" -> today.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
            "yearly" -> today.withDayOfYear(1).let { it to it.plusYears(1).minusDays(1) }
            "lifetime" -> today to today
            else -> Store.weekStart(today).let { it to it.plusDays(6) }
        }
        val rows = squad(u).map { x ->
            // All time: from the athlete's account or first activity, whichever is earlier.
            val start = if (period == "lifetime") (Store.acts(x).map { it.date } + parseDate(x.created)!!).min() else from
            val runs = Store.actsBetween(x, start, to).filter { it.isRun }
            val (planned, done) = discipline(x, start, to)
            val score = if (planned > 0) done * 100 / planned else null
            obj("display_name" to x.name, "is_me" to (x.id == u.id), "total_km" to r1(runs.sumOf { it.km }), "num_activities" to runs.size,
                "discipline_score" to score, "discipline_band" to score?.let { band(it) }, "avatar_url" to x.avatarUrl, "user_id" to x.id)
        }.sortedWith(if (sort == "discipline") compareByDescending<JSONObject> { it.optInt("discipline_score", -1) }.thenByDescending { it.optDouble("total_km") }
            else compareByDescending<JSONObject> { it.optDouble("total_km") }.thenByDescending { it.optInt("num_activities") })
        rows.forEachIndexed { i, o -> o.put("rank", i + 1) }
        return obj("period" to period, "period_label" to when (period) {
                "monthly" -> from.month.name.lowercase().replaceFirstChar { it.uppercase() } + " ${from.year}"
                "yearly" -> "${from.year}"; "lifetime" -> "All time"
                else -> "Week of ${from.dayOfMonth} ${from.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)}" },
            "total_athletes" to rows.size, "entries" to rows, "my_rank" to rows.first { it.optBoolean("is_me") })
    }

    fun ageBand(age: Int?) = age?.let { when { it < 30 -> "18-29"; it < 40 -> "30-39"; it < 50 -> "40-49"; it < 60 -> "50-59"; else -> "60+" } }

    private fun rankings(u: User, r: Req): JSONObject {
        val tab = r.q("tab") ?: "vdot"
        val dist = r.q("distance")
        val pool = Store.users.values.filter { x -> (r.q("gender")?.let { it.equals(x.gender, true) } ?: true) &&
            (r.q("age_band")?.let { it == ageBand(x.age) } ?: true) && (r.q("country")?.let { it.equals(x.country, true) } ?: true) }
        val today = Store.today()
        val rows = pool.mapNotNull { x ->
            val v = Plan.vdot(x); val km = Store.kmBetween(x, today.minusDays(6), today)
            val result = if (tab == "race" || tab == "times") Plan.raceM(dist ?: "5k")?.let { m ->
                (Store.runs(x).mapNotNull { Plan.bestEffort(it, m) } + listOfNotNull(x.races[dist ?: "5k"]?.first?.toDouble())).minOrNull() } else null
            val key = when (tab) { "race", "times" -> result?.let { -it }; "weekly_km", "distance", "volume" -> km.takeIf { it > 0 }; else -> v } ?: return@mapNotNull null
            key to obj("athlete_id" to x.id, "name" to x.name, "avatar_url" to x.avatarUrl, "gender" to x.gender, "age_band" to ageBand(x.age),
                "country" to x.country, "vdot" to v?.let { r1(it) }, "result_time" to result?.let { clock(it.toInt()) }, "weekly_km" to r1(km), "is_me" to (x.id == u.id))
        }.sortedByDescending { it.first }.mapIndexed { i, (_, o) -> o.put("rank", i + 1) }
        return obj("tab" to tab, "rankings" to rows, "entries" to rows, "my_rank" to rows.firstOrNull { it.optBoolean("is_me") })
    }

    private fun movers(): JSONObject {
        val cut = isoDate(Store.today().minusWeeks(4))
        return obj("movers" to Store.users.values.mapNotNull { x ->
            val h = Plan.vdotHistory(x); val now = Plan.vdot(x) ?: return@mapNotNull null
            val before = h.lastOrNull { it.date < cut }?.vdot ?: return@mapNotNull null
            (now - before).takeIf { it > 0 }?.let { d -> obj("athlete_id" to x.id, "name" to x.name, "avatar_url" to x.avatarUrl, "country" to x.country,
                "vdot" to r1(now), "vdot_delta" to r1(d)) }
        }.sortedByDescending { it.optDouble("vdot_delta") }.take(10))
    }

    // ---- Home metrics ----

    private fun home(u: User): JSONObject {
        val today = Store.today(); val runs = Store.runs(u)
        val rd = readiness(u, today) ?: u.checkins.lastEntry()?.let { e -> readiness(u, LocalDate.parse(e.key)) }
        val lastNight = u.health.lastEntry()?.takeIf { it.value.num("sleep_min") != null }
        val l = Activities.load(u); val ratio = Activities.acwr(u)
        val week = Store.actsBetween(u, Store.weekStart(today), today)
        val hrMax = Activities.hrMax(u)
        val zm = zoneMinutes(u, runs.filter { !it.date.isBefore(today.minusDays(27)) })
        val v = Plan.vdot(u)
        val hToday = u.health[isoDate(today)]
        val rhrBase = baseline(u, today, "rhr", "rhr_true")
        val rhrNow = hToday?.num("rhr_true") ?: u.checkins[isoDate(today)]?.num("rhr")
        val sleepOf = { s: JSONObject -> val h = s.num("sleep_min")!! / 60; ((h / 8.0).coerceAtMost(1.0) * 100).toInt() to r1(h) }
        return obj("date" to isoDate(today),
            "health_flag" to if (rhrBase != null && rhrNow != null && rhrNow > rhrBase + 7) "rhr_elevated" else null,
            "sources" to obj("strava" to ("strava" in u.connected), "suunto" to ("suunto" in u.connected), "coros" to ("coros" in u.connected),
                "garmin" to false, "garmin_watch" to Watch.linked(u).isNotEmpty(), "health_connect" to u.health.isNotEmpty()),
            "readiness" to if (rd == null) obj("has_data" to false, "reason" to "No morning check-in yet.")
                else obj("has_data" to true, "score" to rd.first, "band" to rd.second, "source" to "check_in"),
            "energy" to obj("has_data" to false), "recovery" to obj("has_data" to false), "device_load" to obj("has_data" to false),
            "training_status" to if (runs.isEmpty()) obj("has_data" to false) else obj("has_data" to true, "date" to isoDate(today), "status" to when {
                ratio != null && ratio > 1.5 -> "overreaching"; l.tsb < -20 -> "strained"; ratio != null && ratio < 0.8 -> "detraining"
                l.ctl > 0 && ratio != null -> "productive"; else -> "maintaining" }),
            "load_focus" to if (zm == null || zm.values.sum() <= 0) obj("has_data" to false) else zm.values.sum().let { t ->
                obj("has_data" to true, "low" to ((zm["easy"]!! + zm["marathon"]!!) / t * 100).toInt(), "high" to ((zm["threshold"]!! + zm["interval"]!!) / t * 100).toInt(),
                    "anaerobic" to (zm["repetition"]!! / t * 100).toInt(), "minutes" to t.toInt(), "target" to obj("low" to 80, "high" to 20)) },
            "intensity_minutes" to obj("has_data" to week.isNotEmpty(), "target" to 150, "week" to week.sumOf { a ->
                (a.minutes * if (a.avgHr != null && a.avgHr >= 0.77 * hrMax) 2 else 1).toInt() }),
            "fitness_age" to if (v == null || u.age == null) obj("has_data" to false) else
                obj("has_data" to true, "years" to (25 + (45 - v) / 0.4).toInt().coerceIn(18, 90), "actual_age" to u.age),
            "sleep" to if (lastNight == null) obj("has_data" to false, "reason" to "No sleep data uploaded.") else lastNight.value.let { s ->
                val st = s.optJSONObject("sleep_stages"); val tot = st?.let { x -> listOf("deep", "light", "rem", "awake").sumOf { x.num(it) ?: 0.0 } }?.takeIf { it > 0 }
                fun pct(k: String) = tot?.let { t -> st.num(k)?.let { r1(it / t * 100) } }
                obj("has_data" to true, "date" to lastNight.key, "score" to sleepOf(s).first, "hours" to sleepOf(s).second, "deep_pct" to pct("deep"),
                    "light_pct" to pct("light"), "rem_pct" to pct("rem"), "awake_pct" to pct("awake"), "source" to "health_connect",
                    "nights" to u.health.entries.filter { it.value.num("sleep_min") != null }.toList().takeLast(7).map { (d, x) ->
                        obj("date" to d, "hours" to sleepOf(x).second, "score" to sleepOf(x).first, "source" to "health_connect") }) },
            "daily" to if (hToday == null) obj("has_data" to false) else obj("has_data" to true, "date" to isoDate(today),
                "steps" to hToday.num("steps")?.toInt(), "calories_kcal" to hToday.num("activeCaloriesKcal")?.toInt(),
                "exercise_min" to Store.actsBetween(u, today, today).sumOf { it.minutes }.toInt(), "source" to "health_connect"),
            "engine" to if (v == null) obj("has_data" to false) else obj("has_data" to true, "engine" to r1(v),
                "threshold_pace" to Plan.zonePaceRange(u, "threshold")?.let { paceStr((it.first + it.second) / 2) }))
    }

    fun register() {
        route("GET", "/profile/aisri") { r -> aisri(r.user) }
        route("GET", "/profile/aisri/history") { r ->
            obj("history" to r.user.assessments.takeLast(r.q("limit")?.toIntOrNull() ?: 50).map { obj("assessed_at" to it.optString("assessed_at"), "aisri_index" to it.opt("aisri_index")) })
        }
        route("POST", "/profile/pillars") { r ->
            val u = r.user; val v = r.body
            if (v.length() == 0) throw HttpError(400, "No test values")
            for (k in v.keys()) if (k != "squat_depth" && v.num(k) == null) throw HttpError(400, "$k must be a number")
            val rec = obj("assessed_at" to Store.nowIso(), "values" to v)
            u.assessments += rec
            val i = aisriIndex(u)
            rec.put("aisri_index", i ?: JSONObject.NULL)
            Store.inboxEvent(u, "aisri", "Your AISRI index is ${i ?: "updated"}", "See how to improve your weakest pillars.", "how_to_improve")
            aisri(u)
        }
        route("GET", "/profile/aisri/daily") { r ->
            val u = r.user; val today = Store.today()
            val todayRd = readiness(u, today)
            val last = u.checkins.lastEntry()
            val rd = todayRd ?: last?.let { readiness(u, LocalDate.parse(it.key)) }
            obj("composite_score" to rd?.first, "readiness_band" to rd?.second, "has_checkin_today" to (todayRd != null),
                "is_stale" to (todayRd == null && last != null), "last_checkin_date" to last?.key)
        }
        route("POST", "/readiness") { r -> checkIn(r.user, r.body) }
        route("POST", "/activities/daily-readiness") { r -> checkIn(r.user, r.body) }
        route("GET", "/activities/readiness-history") { r -> history(r.user, r.q("limit")?.toIntOrNull() ?: 90) }
        route("POST", "/profile/health/daily") { r -> healthDaily(r.user, r.body) }
        route("GET", "/profile/home/metrics") { r -> home(r.user) }
        route("GET", "/profile/posture") { obj("has_data" to false, "reason" to "No posture scan has been recorded.") }
        route("GET", "/leaderboard") { r -> leaderboard(r.user, r.q("period") ?: "weekly", r.q("sort") ?: "distance") }
        route("GET", "/profile/report-card") { r -> reportCard(r.user, r.q("period") ?: "1w") }
        route("GET", "/community/rankings") { r -> rankings(r.user, r) }
        route("GET", "/community/top-movers") { movers() }
        route("GET", "/community/filters") {
            val us = Store.users.values
            obj("genders" to us.mapNotNull { it.gender }.distinct().sorted(), "age_bands" to us.mapNotNull { ageBand(it.age) }.distinct().sorted(),
                "countries" to us.mapNotNull { it.country }.distinct().sorted())
        }
    }
}
