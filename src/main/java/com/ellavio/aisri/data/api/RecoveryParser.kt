/*
 * Converts daily readiness JSON into a numeric score and a display status.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

/** (composite, band) for RECOVERY. Null composite → 0 and "No check-in". */
object RecoveryParser : (String) -> Pair<Int, String> {
    override fun invoke(raw: String): Pair<Int, String> {
        val json = JSONObject(raw)
        val score = json.optIntOrNull("composite_score")
        // Underscores become spaces and the first letter is capitalised, e.g. "a_b" becomes "A b".
        val band = json.optStringOrNull("readiness_band")
            ?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }
        val stale = json.optBoolean("is_stale", false)
        val hasCheckin = json.optBoolean("has_checkin_today", false)
        // A missing score wins over staleness, and a stale reading only gets the update suffix
        // when there is no check-in today.
        val status = when {
            score == null -> "No check-in"
            stale && !hasCheckin -> "${band ?: "Stale"} · update"
            else -> band ?: "Ready"
        }
        return (score ?: 0) to status
    }
}
