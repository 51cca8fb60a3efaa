/*
 * Parses report-card JSON into a ReportCard. Each section (engine, consistency, accuracy, history)
 * is read from its own nested object.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * period is used only when the response has no "period" field.
 */
class ReportCardParser(private val period: String) : (String) -> ReportCard {
    override fun invoke(raw: String): ReportCard {
        val json = JSONObject(raw)
        // Absent sections are replaced with empty objects, so every field read from them takes its
        // default: null for the OrNull helpers and 0 or "" otherwise.
        val engine = json.optJSONObject("engine") ?: JSONObject()
        val consistency = json.optJSONObject("consistency") ?: JSONObject()
        val accuracy = json.optJSONObject("accuracy") ?: JSONObject()
        val history = json.optJSONObject("history") ?: JSONObject()
        // Counts such as runDays or runs read 0 when missing. Fields that may be absent, such as
        // engine, avgHr and acwr, stay null.
        return ReportCard(
            period = json.optString("period", period),
            engine = engine.optIntOrNull("value"),
            engineInsight = engine.optStringOrNull("insight"),
            zones = json.parseZones("zones"),
            consistencyPct = consistency.optIntOrNull("completed_pct"),
            runDays = consistency.optInt("run_days"),
            expectedDays = consistency.optInt("expected_days"),
            consistencyBasis = consistency.optString("basis"),
            accOverall = accuracy.optIntOrNull("overall_pct"),
            accPaces = accuracy.optIntOrNull("paces_pct"),
            accDistance = accuracy.optIntOrNull("distance_pct"),
            scoredWorkouts = accuracy.optInt("scored_workouts"),
            accPerZone = accuracy.parseZones("per_zone"),
            runs = history.optInt("runs"),
            km = history.optDouble("distance_km", 0.0),
            timeMin = history.optInt("time_min"),
            elevM = history.optInt("elevation_m"),
            avgHr = history.optIntOrNull("avg_hr"),
            cross = history.optInt("cross_training"),
            acwr = json.optDoubleOrNull("acwr"),
        )
    }

    /**
     * Shared by the top-level "zones" list and accuracy's "per_zone" list.
     */
    private fun JSONObject.parseZones(key: String): List<ZonePct> {
        // A missing key or non-array value gives an empty list.
        val arr = optJSONArray(key) ?: return emptyList()
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            // Zone defaults to "" and pct to null when absent. A non-object element throws
            // JSONException.
            ZonePct(o.optString("zone"), o.optIntOrNull("pct"))
        }
    }
}
