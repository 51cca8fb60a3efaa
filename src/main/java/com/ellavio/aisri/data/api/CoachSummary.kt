/*
 * Counts decoded by Moshi from snake_case keys; inbox maps arbitrary string keys to integer
 * counts.
 */
package com.ellavio.aisri.data.api

import com.squareup.moshi.Json

data class CoachSummary(
    @Json(name = "pending_approvals") val pendingApprovals: Int,
    @Json(name = "open_alerts") val openAlerts: Int,
    @Json(name = "needs_attention") val needsAttention: Int,
    val inbox: Map<String, Int>,
)
