/*
 * Posts post-run feedback scores for one activity on the IO dispatcher, returning true when the
 * request returns and false on any throwable.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Post-run questionnaire answers; only the answered fields are sent.
suspend fun submitActivityFeedbackIo(
    activityId: Long, rpe: Int?, soreness: Int?,
    legHeaviness: Int?, breathingStrain: Int?, token: String,
): Boolean = withContext(Dispatchers.IO) {
    // If all four scores are null the body is an empty object and is still posted.
    val body = JSONObject().apply {
        rpe?.let { put("rpe", it) }
        legHeaviness?.let { put("leg_heaviness", it) }
        soreness?.let { put("soreness", it) }
        breathingStrain?.let { put("breathing_strain", it) }
    }
    runCatching {
        ApiClient.request("POST", "/profile/activities/$activityId/feedback", body, token)
    }.map { true }.getOrDefault(false)
}
