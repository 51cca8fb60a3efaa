/*
 * Loads the weekly schedule template off the main thread and turns each weekday object into a
 * ScheduleDay in Monday-to-Sunday order. Each ScheduleDay holds the day's rest and long-run flags
 * and the type strings of its am and pm slots.
 */
package com.ellavio.aisri.data.api

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetches the weekly schedule template. */
suspend fun ApiClient.scheduleIo(token: String): List<ScheduleDay> = withContext(Dispatchers.IO) {
    val raw = request("GET", "/profile/schedule", token = token)
    val sched = JSONObject(raw).optJSONObject("schedule") ?: return@withContext emptyList()
    val keyOrder = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

    fun slots(o: JSONObject, key: String): List<String> {
        val arr = o.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it).optString("type") }
    }

    // Days missing from the schedule are skipped, so the list can hold fewer than seven entries.
    keyOrder.mapNotNull { key ->
        sched.optJSONObject(key)?.let { o ->
            ScheduleDay(key.uppercase(Locale.ROOT), o.optBoolean("rest", false), o.optBoolean("long_run", false),
                slots(o, "am"), slots(o, "pm"))
        }
    }
}
