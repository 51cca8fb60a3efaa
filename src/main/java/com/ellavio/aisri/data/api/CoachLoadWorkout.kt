/*
 * Loads a coach-authored workout for one athlete and date and reshapes it into the text fields a
 * WaBuilderWorkout holds. The response's `structure` object must have kind "coach". Warm-up and
 * cool-down distances, and each set's work and recovery amounts, pass through formatNum, which
 * drops ".0" from whole numbers and turns null into "".
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GET /coach-kura/athletes/{id}/plan/structure?date=… — load an
 * athlete's coach-prescribed plan structure for a date and map it to
 * a [WaBuilderWorkout].
 *
 * Returns null on any request/parse error, when the response has no
 * `structure`, or when that structure isn't coach-authored (`kind` other
 * than "coach").
 */
suspend fun coachLoadWorkoutIo(athleteId: String, date: String, token: String): WaBuilderWorkout? = withContext(Dispatchers.IO) {
    val body = runCatching {
        JSONObject(ApiClient.request(
            "GET", "/coach-kura/athletes/$athleteId/plan/structure?date=$date",
            null, token,
        ))
    }.getOrNull() ?: return@withContext null
    val structure = body.optJSONObject("structure") ?: return@withContext null
    // Plans of any other kind are not editable here, so they yield null rather than a partial
    // workout.
    if (structure.optString("kind") != "coach") return@withContext null

    // A missing warm_up object or distance falls through the null-safe chain to "".
    val warmUp = structure.optJSONObject("warm_up")?.optDoubleOrNull("distance_km").formatNum()
    val coolDown = structure.optJSONObject("cool_down")?.optDoubleOrNull("distance_km").formatNum()
    val notes = structure.optStringOrNull("notes") ?: ""

    val setsArr = structure.optJSONArray("sets")
    val sets = mutableListOf<WaBuilderSet>()
    if (setsArr != null) {
        for (i in 0 until setsArr.length()) {
            val o = setsArr.getJSONObject(i)
            val workTime = o.optDoubleOrNull("duration_min")
            val workDist = o.optDoubleOrNull("distance_km")
            // An amount counts as time only when a duration is present and no distance is.
            // Duration 4 alone gives byTime true and value "4". Duration 4 with distance 1.5 gives
            // distance, "1.5". With neither, the value is "" and byTime is false.
            val workByTime = workTime != null && workDist == null
            val recovery = o.optJSONObject("recovery")
            val recTime = recovery?.optDoubleOrNull("duration_min")
            val recDist = recovery?.optDoubleOrNull("distance_km")
            val recByTime = recTime != null && recDist == null
            // reps defaults to 1 and a blank kind becomes "work".
            sets.add(WaBuilderSet(
                reps = o.optInt("reps", 1),
                value = (if (workByTime) workTime else workDist).formatNum(),
                byTime = workByTime,
                effortZone = o.optString("effort"),
                pace = o.optStringOrNull("pace") ?: "",
                kind = o.optString("kind").ifBlank { "work" },
                recValue = (if (recByTime) recTime else recDist).formatNum(),
                recByTime = recByTime,
            ))
        }
    }
    WaBuilderWorkout(warm = warmUp, cool = coolDown, notes = notes, sets = sets)
}

/** Whole numbers without a trailing ".0"; null becomes "". */
private fun Double?.formatNum(): String = if (this == null) "" else if (this == this.toLong().toDouble()) this.toLong().toString() else this.toString()
