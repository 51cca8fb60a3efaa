/*
 * Turns per-day flags into a schedule object and posts it on the IO dispatcher, returning a
 * Result.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun setScheduleIo(dayPlan: Map<String, Triple<Boolean, Boolean, Boolean>>, token: String): Result<Unit> =
    withContext(Dispatchers.IO) {
        val schedule = JSONObject()
        // Each map key becomes one day entry, copied as given.
        for ((day, p) in dayPlan) {
            // The Triple is read in order as run, strength, long run.
            val (run, strength, longRun) = p
            val am = JSONArray()
            if (run) am.put(JSONObject().put("type", "run"))
            if (strength) am.put(JSONObject().put("type", "strength"))
            // A day without run or strength is marked rest even when longRun is true: (false,
            // false, true) gives rest true, long_run true and an empty am list; pm is always
            // empty.
            schedule.put(day, JSONObject()
                .put("rest", !run && !strength)
                .put("long_run", longRun)
                .put("am", am)
                .put("pm", JSONArray()))
        }
        val body = JSONObject().put("schedule", schedule)
        // An expired session propagates; other failures are returned as a failed Result.
        try {
            ApiClient.request("POST", "/profile/schedule", body, token)
            Result.success(Unit)
        } catch (e: AuthExpiredException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
