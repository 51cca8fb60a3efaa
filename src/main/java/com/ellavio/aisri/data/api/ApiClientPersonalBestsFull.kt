/*
 * Fetches the athlete's full personal-bests report on the IO dispatcher and maps it into a
 * PersonalBestsReport. A local parseRun helper turns any run-shaped object into a PbRun and is
 * reused for race actuals, the longest run and the fastest pace. Race records cover four fixed
 * distances in a fixed order, and achievements keep their array order. Lifetime totals are read as
 * nullable numbers.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ---------------------------------------------- Coach > Personal Bests (full) ----

/**
 * GET /athlete/personal-bests:
 *   personal_bests.{ race_times.{5k,10k,half_marathon,marathon}.{actual{time,activity}, projected},
 *                    longest_run, fastest_pace{activity, pace_per_km},
 *                    runs_count, lifetime_km, total_activities, best_week_km,
 *                    achievements[ {id,group,tier,title,detail,earned,progress,earned_date} ] }.
 * `null`-safe throughout — anything missing degrades to null / skipped.
 */
suspend fun ApiClient.personalBestsFullIo(token: String): PersonalBestsReport = withContext(Dispatchers.IO) {
    val root = JSONObject(request("GET", "/athlete/personal-bests", null, token))
    // A missing personal_bests becomes an empty object, so every lookup below yields null or a
    // default instead of throwing.
    val pb = root.optJSONObject("personal_bests") ?: JSONObject()

    // Null in gives null out. Each field is read on its own, so a partial object still gives a
    // PbRun with only some fields set.
    fun parseRun(o: JSONObject?): PbRun? {
        if (o == null) return null
        return PbRun(
            distKm = o.optDoubleOrNull("dist_km"),
            timeFormatted = o.optStringOrNull("time_formatted"),
            pace = o.optStringOrNull("pace"),
            date = o.optStringOrNull("date"),
            name = o.optStringOrNull("name"),
            source = o.optStringOrNull("source"),
        )
    }

    // race_times nests the real run one level deeper: { actual:{time,activity}, projected }.
    val raceTimes = pb.optJSONObject("race_times") ?: JSONObject()
    // The distance labels are fixed display strings, rounded to one decimal, and are not read from
    // the response.
    val races = listOf(
        Triple("5k", "5K", "5.0 km"),
        Triple("10k", "10K", "10.0 km"),
        Triple("half_marathon", "Half Marathon", "21.1 km"),
        Triple("marathon", "Marathon", "42.2 km"),
    ).map { (key, label, dist) ->
        val entry = raceTimes.optJSONObject(key)
        val actual = entry?.optJSONObject("actual")
        // The actual time prefers "time" and falls back to "time_formatted". The run details come
        // from the nested "activity" when it is present, otherwise from the actual object itself.
        RaceRecord(
            key = key,
            label = label,
            distLabel = dist,
            actualTime = actual?.optStringOrNull("time") ?: actual?.optStringOrNull("time_formatted"),
            actual = parseRun(actual?.optJSONObject("activity") ?: actual),
            projected = entry?.optStringOrNull("projected")
                ?: entry?.optJSONObject("projected")?.optStringOrNull("time"),
        )
    }

    // Like race actuals, fastest_pace may hold its run fields directly or wrap them in "activity",
    // and both shapes are accepted below.
    val fp = pb.optJSONObject("fastest_pace")
    val achievements = mutableListOf<Achievement>()
    pb.optJSONArray("achievements")?.let { arr ->
        for (i in 0 until arr.length()) {
            // Array elements that are not JSON objects are skipped.
            val a = arr.optJSONObject(i) ?: continue
            // Missing text fields take optString's default rather than null, while a missing
            // progress becomes 0.0 and a missing earned becomes false.
            achievements += Achievement(
                id = a.optString("id"),
                group = a.optString("group"),
                tier = a.optString("tier"),
                title = a.optString("title"),
                detail = a.optString("detail"),
                earned = a.optBoolean("earned", false),
                progress = a.optDoubleOrNull("progress") ?: 0.0,
                earnedDate = a.optStringOrNull("earned_date"),
            )
        }
    }

    // The counts and distances stay null when absent, so "unknown" remains distinct from zero.
    PersonalBestsReport(
        runsCount = pb.optIntOrNull("runs_count"),
        lifetimeKm = pb.optDoubleOrNull("lifetime_km"),
        totalActivities = pb.optIntOrNull("total_activities"),
        bestWeekKm = pb.optDoubleOrNull("best_week_km"),
        longestRun = parseRun(pb.optJSONObject("longest_run")),
        fastestPace = parseRun(fp?.optJSONObject("activity") ?: fp),
        // Without pace_per_km, fall back to the fastest run's own pace.
        fastestPaceLabel = fp?.optStringOrNull("pace_per_km") ?: parseRun(fp?.optJSONObject("activity") ?: fp)?.pace,
        races = races,
        achievements = achievements,
    )
}
