/*
 * Sends daily health summaries through ApiClient.request on the IO dispatcher and turns the reply
 * into a HealthDailyUploadResult.
 */
package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.HealthDailySummary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

    /**
     * POST daily health summaries to /profile/health/daily.
     */
    internal suspend fun uploadHealthDailyIo(days: List<HealthDailySummary>, token: String): HealthDailyUploadResult = withContext(Dispatchers.IO) {
        val raw = ApiClient.request("POST", "/profile/health/daily", ApiClient.healthDailyBody(days), token)
        // A reply that is not a JSON object makes the JSONObject constructor throw to the caller.
        ApiClient.parseHealthDailyResult(JSONObject(raw))
    }
