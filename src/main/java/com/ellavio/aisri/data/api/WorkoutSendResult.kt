package com.ellavio.aisri.data.api

/**
 * Result of sending a workout. [ok]+[url] on success; otherwise [reason]
 * and [message] describe the failure.
 */
data class WorkoutSendResult(
    val ok: Boolean,
    val url: String?,
    val reason: String?,
    val message: String?,
)
