/*
 * Fetches the coach dashboard summary and maps its counts, with missing ones read as 0; request or
 * parse errors reach the caller.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun coachSummaryIo(token: String?): CoachSummary {
    val j = JSONObject(ApiClient.request("GET", "/coach-kura/dashboard-summary", null, token))
    val inbox = j.optJSONObject("unhandled_inbox")
    // A missing inbox object gives an empty map, and each inbox key maps to its int value.
    val m = buildMap<String, Int> { inbox?.keys()?.forEach { k -> put(k, inbox.optInt(k)) } }
    return CoachSummary(j.optInt("pending_approvals"), j.optInt("open_alerts"), j.optInt("needs_attention"), m)
}
