/*
 * Requests heat conditions for the caller, optionally at a given location, and maps the JSON into
 * HeatInfo. A failed request or an unparseable body gives null.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun heatIo(lat: Double?, lng: Double?, token: String): HeatInfo? {
    // Coordinates are added only as a pair, so lat 1.5 with lng 2.0 gives ?lat=1.5&lng=2.0.
    val q = if (lat != null && lng != null) "?lat=$lat&lng=$lng" else ""
    val j = runCatching { JSONObject(ApiClient.request("GET", "/profile/heat$q", null, token)) }.getOrNull() ?: return null
    return HeatInfo(
        j.optBoolean("available", false), j.optDoubleOrNull("temp_c"), j.optIntOrNull("humidity_pct"),
        j.optDoubleOrNull("apparent_temp_c"), j.optDoubleOrNull("dew_point_c"), j.optStringOrNull("heat_band"),
        j.optIntOrNull("pace_adjust_pct"), j.optStringOrNull("advice"), j.optStringOrNull("location_label"),
        j.optDoubleOrNull("wind_speed_kph"), j.optStringOrNull("wind_dir"),
    )
}
