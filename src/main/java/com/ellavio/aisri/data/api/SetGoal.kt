/*
 * Posts the athlete's race goal on the IO dispatcher and reports whether the request returned
 * without throwing.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Race, target time (seconds), and date.
suspend fun setGoalIo(
    raceType: String, targetTimeSec: Int, targetDate: String, token: String,
): Boolean =
    withContext(Dispatchers.IO) {
        // targetTimeSec is sent unchanged, e.g. 3600 for a one-hour target; the date string is not
        // checked.
        runCatching {
            ApiClient.request(
                "POST", "/profile/goals",
                JSONObject()
                    .put("race_type", raceType)
                    .put("target_time_seconds", targetTimeSec)
                    .put("target_date", targetDate),
                token,
            )
        }.map { true }.getOrDefault(false)
    }
