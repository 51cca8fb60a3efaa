/*
 * Turns the raw dynamics JSON into a Dynamics value: each `metrics` object becomes a DynMetric
 * with its dated samples, and the top-level `activity_count` defaults to 0.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal fun parseDynamics(raw: String): Dynamics {
    val root = JSONObject(raw)
    val mArr = root.optJSONArray("metrics")
    val metrics = mutableListOf<DynMetric>()
    // Missing `metrics` or `samples` arrays give empty lists instead of an error.
    if (mArr != null) for (i in 0 until mArr.length()) {
        val o = mArr.getJSONObject(i)
        val sArr = o.optJSONArray("samples")
        val samples = mutableListOf<DynSample>()
        if (sArr != null) for (j in 0 until sArr.length()) {
            val s = sArr.getJSONObject(j)
            // A sample with no `value` is kept with 0.0 rather than skipped.
            samples.add(DynSample(date = s.optString("date"), value = s.optDouble("value", 0.0)))
        }
        metrics.add(DynMetric(
            key = o.optString("key"), label = o.optString("label"), unit = o.optString("unit"),
            mean = o.optDoubleOrNull("mean"), inRangePct = o.optDoubleOrNull("in_range_pct"),
            status = o.optStringOrNull("status"),
            targetLow = o.optDoubleOrNull("target_low"), targetHigh = o.optDoubleOrNull("target_high"),
            samples = samples,
        ))
    }
    return Dynamics(activityCount = root.optInt("activity_count"), metrics = metrics)
}
