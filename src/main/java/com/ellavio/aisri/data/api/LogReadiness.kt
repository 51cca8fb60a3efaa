/*
 * Posts today's readiness check-in on the IO dispatcher and discards the server's response.
 */
package com.ellavio.aisri.data.api

import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun logReadinessIo(
    subjectiveFeel: Int,
    sleepQuality: Int,
    hrvRmssd: Double?,
    rhr: Int?,
    sleepHours: Double?,
    token: String,
) = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("check_in_date", LocalDate.now().toString())
        .put("subjective_feel", subjectiveFeel)
        .put("sleep_quality", sleepQuality)
    // Each optional measure is added only when it is not null, so absent readings are left out of
    // the body.
    hrvRmssd?.let { body.put("hrv_rmssd", it) }
    rhr?.let { body.put("rhr", it) }
    sleepHours?.let { body.put("sleep_hours", it) }
    ApiClient.request("POST", "/activities/daily-readiness", body, token)
    Unit
}
