/*
 * Fetches readiness history with limit passed as a query parameter and maps each history entry to
 * a ReadingPoint.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * `/activities/readiness-history` points, in reverse of the response order;
 * empty when the response has no history array.
 */
internal class ReadinessHistory(private val limit: Int, private val token: String) : () -> List<ReadingPoint> {
    /**
     * Request and JSON errors are not caught here, so they propagate to the caller.
     */
    override fun invoke(): List<ReadingPoint> {
        val r = ApiClient.request("GET", "/activities/readiness-history?limit=$limit", null, token)
        val raw = JSONObject(r).optJSONArray("history") ?: return emptyList()
        return buildList {
            for (i in 0 until raw.length()) {
                // An entry that is not an object makes getJSONObject throw, and that aborts the
                // whole list.
                val o = raw.getJSONObject(i)
                // The date field uses optString, so it is never null; the other fields may be null
                // when absent.
                add(
                    ReadingPoint(
                        date = o.optString("date"),
                        score = optIntOrNull(o, "composite_score"),
                        band = optStringOrNull(o, "readiness_band"),
                        hrv = optDoubleOrNull(o, "hrv_rmssd"),
                        rhr = optIntOrNull(o, "rhr"),
                        sleepHours = optDoubleOrNull(o, "sleep_hours"),
                        sleepQuality = optDoubleOrNull(o, "sleep_quality"),
                        feel = optStringOrNull(o, "subjective_feel"),
                    ),
                )
            }
        }.reversed()
    }
}
