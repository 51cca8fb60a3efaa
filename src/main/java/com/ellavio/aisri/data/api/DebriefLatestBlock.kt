package com.ellavio.aisri.data.api

import org.json.JSONObject

/**
 * GET /coach-kura/debrief-latest → [DebriefSummary] | null.
 *
 * Maps the latest activity's debrief (name, distance, form score/band, issues, positives
 * and Coach Kura's message) onto a summary. Null when there's no recent activity or the
 * request failed.
 */
internal fun debriefLatestBlock(token: String): DebriefSummary? {
    // Catching Throwable means every request or parse error, including AuthExpiredException,
    // becomes null.
    val json = try {
        JSONObject(ApiClient.request("GET", "/coach-kura/debrief-latest", null, token))
    } catch (_: Throwable) {
        return null
    }
    // A missing has_activity flag counts as false, so a summary is built only when activity is
    // reported.
    if (!json.optBoolean("has_activity", false)) return null
    val form = json.optJSONObject("form")
    return DebriefSummary(
        name = json.optStringOrNull("name"),
        distanceKm = json.optDoubleOrNull("distance_km"),
        formScore = form?.optIntOrNull("score"),
        formBand = form?.optStringOrNull("band"),
        issues = form.parseStringArray("issues"),
        positives = form.parseStringArray("positives"),
        coachMessage = json.optStringOrNull("coach_kura_message"),
    )
}

/**
 * Uses a nullable receiver so a missing "form" object gives empty lists instead of throwing.
 */
private fun JSONObject?.parseStringArray(key: String): List<String> {
    val arr = this?.optJSONArray(key) ?: return emptyList()
    return (0 until arr.length()).map { arr.getString(it) }
}
