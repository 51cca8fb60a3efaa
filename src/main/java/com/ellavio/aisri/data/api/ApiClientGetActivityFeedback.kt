/*
 * Loads one activity's stored feedback and maps the JSON into an ActivityFeedback. exists defaults
 * to false, and absent numeric fields stay null.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun ApiClient.getActivityFeedbackIo(
    activityId: Long,
    token: String
): ApiClient.ActivityFeedback {
    val obj = JSONObject(
        request(
            "GET",
            "/profile/activities/$activityId/feedback",
            null,
            token
        )
    )
    // A blank session_response_label also becomes null, so responseLabel is either text or absent.
    return ApiClient.ActivityFeedback(
        exists = obj.optBoolean("exists", false),
        rpe = optIntOrNull(obj, "rpe"),
        legHeaviness = optIntOrNull(obj, "leg_heaviness"),
        soreness = optIntOrNull(obj, "soreness"),
        breathingStrain = optIntOrNull(obj, "breathing_strain"),
        responseLabel = optStringOrNull(obj, "session_response_label")
            ?.takeIf { it.isNotBlank() },
        recoveryHours = optIntOrNull(obj, "estimated_recovery_hours")
    )
}
