/*
 * Fetches the splits and intervals for one activity on the IO dispatcher and maps the JSON into a
 * RunSplits. Missing arrays become empty lists, and missing scalar fields become 0, "" or null.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Splits + intervals for one activity. Best-effort: a failed request or
 *  unparsable response → null. */
suspend fun ApiClient.runSplitsIo(activityId: Long, token: String): RunSplits? = withContext(Dispatchers.IO) {
    // Only the request and the top-level parse are inside runCatching. A non-object array element
    // further down still throws JSONException out of this function.
    val json = runCatching {
        JSONObject(ApiClient.request("GET", "/coach-kura/splits/$activityId", null, token))
    }.getOrNull() ?: return@withContext null

    val splitsArr = json.optJSONArray("splits")
    // The size is 0 when "splits" is absent or not an array, so the !! below only runs when
    // splitsArr is non-null.
    val splits = List(splitsArr?.length() ?: 0) { i ->
        val o = splitsArr!!.getJSONObject(i)
        // The split number falls back to the position plus one, so an element at index 0 without
        // "split" becomes split 1.
        RunSplit(
            split = o.optInt("split", i + 1),
            distanceKm = o.optDouble("distance_km", 0.0),
            time = o.optString("time"),
            timeS = o.optInt("time_s", 0),
            pace = o.optString("pace"),
            paceSec = o.optInt("pace_s_per_km", 0),
            avgHr = o.optIntOrNull("avg_hr"),
            hrZone = o.optIntOrNull("hr_zone"),
            cadenceSpm = o.optIntOrNull("cadence_spm"),
            elevChangeM = o.optDoubleOrNull("elev_change_m"),
        )
    }
    // Same absent-array rule as splits: no "intervals" array gives an empty list.
    val intArr = json.optJSONArray("intervals")
    val intervals = List(intArr?.length() ?: 0) { i ->
        val o = intArr!!.getJSONObject(i)
        RunInterval(
            index = o.optString("index"),
            type = o.optString("type"),
            time = o.optString("time"),
            timeS = o.optInt("time_s", 0),
            distanceKm = o.optDouble("distance_km", 0.0),
            pace = o.optString("pace"),
            paceSecPerKm = o.optInt("pace_s_per_km", 0),
        )
    }
    // Flags default to false and total_time or splits_note to null when the keys are missing.
    RunSplits(
        hasSplits = json.optBoolean("has_splits", false),
        totalTime = json.optStringOrNull("total_time"),
        note = json.optStringOrNull("splits_note"),
        splits = splits,
        intervals = intervals,
        isIntervalRun = json.optBoolean("is_interval_run", false),
    )
}
