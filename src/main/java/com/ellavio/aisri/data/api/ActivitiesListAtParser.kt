/*
 * Turns a JSON body holding an activities array into ActivityItem values in array order; a missing
 * array yields an empty list.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** Parses `{"activities":[…]}` into activity items. */
object ActivitiesListAtParser : (String) -> List<ActivityItem> {
    override fun invoke(raw: String): List<ActivityItem> {
        val arr = JSONObject(raw).optJSONArray("activities")
        return buildList {
            if (arr != null) for (i in 0 until arr.length()) {
                // getJSONObject throws if an element is not an object, which stops the whole
                // parse.
                val o = arr.getJSONObject(i)
                add(
                    ActivityItem(
                        o.optLong("id"), o.optString("name"), o.optString("type"),
                        o.optString("date"), o.optDouble("distance_km", 0.0),
                        optStringOrNull(o, "pace"), o.optDouble("duration_min", 0.0),
                        optDoubleOrNull(o, "avg_hr"),
                        o.optJSONObject("map")?.let {
                            // The route prefers summary_polyline, falls back to polyline, and is
                            // null when the map object is absent.
                            optStringOrNull(
                                it,
                                "summary_polyline"
                            ) ?: optStringOrNull(it, "polyline")
                        },
                    )
                )
            }
        }
    }
}
