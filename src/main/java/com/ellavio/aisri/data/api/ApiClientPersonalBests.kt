/*
 * Loads personal bests for ten fixed distances in display order on the IO dispatcher, each with a
 * time and date when the server has them. Only when some distance has no time does it fetch recent
 * activities. Gaps for 5K, 10K, half marathon and marathon are then filled from the fastest-paced
 * nearby run, while the shorter distances stay empty.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ------------------------------------------------------- Coach > Personal Bests ----

suspend fun ApiClient.personalBestsIo(token: String): List<PersonalBest> = withContext(Dispatchers.IO) {
    val o = JSONObject(request("GET", "/profile/personal-bests", null, token))
    val pbs = o.optJSONObject("personal_bests")
    val order = listOf(
        "100m" to "100 m", "200m" to "200 m", "400m" to "400 m",
        "1500" to "1500 m", "1600" to "1600 m", "3k" to "3K",
        "5k" to "5K", "10k" to "10K", "half_marathon" to "Half Marathon",
        "marathon" to "Marathon",
    )
    val base = order.map { (key, label) ->
        val entry = pbs?.optJSONObject(key)
        PersonalBest(
            key = key,
            label = label,
            time = entry?.optStringOrNull("time_formatted"),
            date = entry?.optStringOrNull("date"),
        )
    }
    // If any target distance is still missing, derive it from the athlete's
    // recent runs: the fastest run within -4% / +12% of the distance,
    // extrapolated to the exact distance.
    if (base.all { it.time != null }) return@withContext base
    // Any failure fetching activities is swallowed as an empty list, which leaves every gap
    // unfilled instead of failing the whole call.
    val runs = runCatching { activitiesList(token, limit = 300) }.getOrElse { emptyList() }
    val targets = mapOf("5k" to 5.0, "10k" to 10.0, "half_marathon" to 21.0975, "marathon" to 42.195)
    base.map { pb ->
        val target = targets[pb.key] ?: return@map pb
        if (pb.time != null) return@map pb
        // The window is target × 0.96 to target × 1.12; for the half marathon that is about 20.25
        // to 23.63 km. Zero-duration runs are excluded, and the lowest minutes-per-km wins.
        val candidate = runs
            .filter { it.durationMin > 0 && it.distanceKm >= target * 0.96 && it.distanceKm <= target * 1.12 }
            .minByOrNull { it.durationMin / it.distanceKm }
            ?: return@map pb
        // The run's pace is scaled to the exact distance and truncated to whole seconds. For
        // example, 5.2 km in 26 min gives 1560 / 5.2 = 300 s/km, and × 5.0 that is 1500 s.
        val projectedSec = (candidate.durationMin * 60.0 / candidate.distanceKm * target).toInt()
        pb.copy(time = fmtClock(projectedSec), date = candidate.date)
    }
}
