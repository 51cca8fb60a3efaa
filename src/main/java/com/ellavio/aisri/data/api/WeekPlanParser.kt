/*
 * Turns week-plan JSON text into a list with one WeekDay for each entry of its days array, kept in
 * order, and appends a distance range to each workout's description.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** GET /profile/week-plan → `{ "days": [ { "date", "completed", "workout": {...} } ] }`. */
object WeekPlanParser : (String) -> List<WeekDay> {
    override fun invoke(raw: String): List<WeekDay> {
        // A missing or non-array days value gives an empty list instead of an error.
        val days = JSONObject(raw).optJSONArray("days") ?: return emptyList()
        val out = mutableListOf<WeekDay>()
        for (i in 0 until days.length()) {
            val d = days.getJSONObject(i)
            val w = d.optJSONObject("workout")
            val info = if (w != null) {
                // trim drops a whole number's ".0", so lo 5, hi 5 gives " · 5 km", and lo 5, hi 8
                // gives " · 5–8 km".
                val lo = w.optDoubleOrNull("km_lo"); val hi = w.optDoubleOrNull("km_hi")
                when {
                    lo != null && hi != null && lo == hi -> " · ${trim(hi)} km"
                    lo != null && hi != null -> " · ${trim(lo)}–${trim(hi)} km"
                    // With only hi 6.5 the result is " · 6.5 km"; a lone lo gives no suffix.
                    hi != null -> " · ${trim(hi)} km"
                    else -> ""
                }
            } else ""
            // detail is short_desc plus that suffix, and it is null when there is no workout
            // object.
            out += WeekDay(
                date = d.optString("date"),
                hasWorkout = w != null,
                label = w?.optString("label"),
                detail = w?.optString("short_desc")?.plus(info),
                type = w?.optStringOrNull("type"),
                completed = d.optBoolean("completed", false),
            )
        }
        return out
    }
}
