/*
 * Reads the same schedule endpoint and reduces each weekday it finds to three flags, keyed by the
 * lowercase day key: whether any am or pm slot has type run, whether any has type strength, and
 * the day's long_run flag.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The weekly-schedule template collapsed to {run, strength, longRun} per weekday. */
suspend fun ApiClient.scheduleDaysIo(token: String): Map<String, Triple<Boolean, Boolean, Boolean>> =
    withContext(Dispatchers.IO) {
        // A failed request, an unparsable body or a missing schedule object gives an empty map
        // instead of an exception.
        val sched = try {
            JSONObject(request("GET", "/profile/schedule", token = token)).optJSONObject("schedule")
        } catch (_: Throwable) { null } ?: return@withContext emptyMap()

        val keyOrder = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
        fun has(o: JSONObject?, type: String): Boolean {
            if (o == null) return false
            for (slot in listOf("am", "pm")) {
                o.optJSONArray(slot)?.let { arr ->
                    for (i in 0 until arr.length()) if (arr.optJSONObject(i)?.optString("type") == type) return true
                }
            }
            return false
        }
        keyOrder.mapNotNull { key ->
            sched.optJSONObject(key)?.let { o ->
                key to Triple(has(o, "run"), has(o, "strength"), o.optBoolean("long_run", false))
            }
        }.toMap()
    }
