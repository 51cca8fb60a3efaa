/*
 * Fetches the stored plan structure for one date and converts it into builder form: warm-up and
 * cool-down distances, notes and a list of sets whose numbers become display strings. Only
 * structures of kind coach are accepted. A failed request, an unparsable body, a missing structure
 * or another kind gives null.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The saved coach structure for one day, or null if that day has none. */
suspend fun ApiClient.selfLoadWorkoutIo(date: String, token: String): WaBuilderWorkout? =
    withContext(Dispatchers.IO) {
        val o = try {
            JSONObject(request("GET", "/profile/plan/structure?date=$date", token = token))
        } catch (_: Throwable) { null } ?: return@withContext null
        val st = o.optJSONObject("structure") ?: return@withContext null
        if (st.optString("kind") != "coach") return@withContext null

        // Whole numbers print without a decimal part, so 5.0 gives 5 while 5.5 stays 5.5, and null
        // gives an empty string.
        fun num(v: Double?): String = if (v == null) "" else if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
        val warm = num(st.optJSONObject("warm_up")?.optDoubleOrNull("distance_km"))
        val cool = num(st.optJSONObject("cool_down")?.optDoubleOrNull("distance_km"))
        val notes = st.optStringOrNull("notes").orEmpty()

        val sets = mutableListOf<WaBuilderSet>()
        st.optJSONArray("sets")?.let { arr ->
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                val durMin = s.optDoubleOrNull("duration_min"); val distKm = s.optDoubleOrNull("distance_km")
                // A set counts as timed only when duration_min reads non-null and distance_km
                // reads null; with both or neither it is treated as distance-based.
                val wkIsDur = durMin != null && distKm == null
                val rec = s.optJSONObject("recovery")
                val recMin0 = rec?.optDoubleOrNull("duration_min"); val recKm0 = rec?.optDoubleOrNull("distance_km")
                val recIsDur = recMin0 != null && recKm0 == null
                sets += WaBuilderSet(
                    reps = s.optInt("reps", 1),
                    value = num(if (wkIsDur) durMin else distKm),
                    byTime = wkIsDur,
                    effortZone = s.optString("effort"),
                    pace = s.optStringOrNull("pace").orEmpty(),
                    kind = s.optString("kind").ifBlank { "work" },
                    recValue = num(if (recIsDur) recMin0 else recKm0),
                    recByTime = recIsDur)
            }
        }
        WaBuilderWorkout(warm = warm, cool = cool, notes = notes, sets = sets)
    }
