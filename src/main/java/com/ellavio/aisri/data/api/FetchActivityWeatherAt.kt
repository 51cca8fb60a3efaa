/*
 * Fetches weather for an activity from a path the caller supplies and maps each JSON reading into
 * a HeatInfo, where any reading may be null.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun fetchActivityWeatherAt(path: String, token: String): HeatInfo? {
    // A failed request or a body that is not JSON returns null rather than throwing, so a network
    // error and absent weather look the same to callers.
    val o = runCatching {
        JSONObject(ApiClient.request("GET", path, null, token))
    }.getOrNull() ?: return null
    // heatBand, paceAdjustPct and advice are never filled from this response. A missing available
    // flag reads as false.
    return HeatInfo(
        available        = o.optBoolean("available", false),
        tempC            = o.optDoubleOrNull("temp_c"),
        humidityPct      = o.optIntOrNull("humidity_pct"),
        apparentTempC    = o.optDoubleOrNull("apparent_temp_c"),
        dewPointC        = o.optDoubleOrNull("dew_point_c"),
        heatBand         = null,
        paceAdjustPct    = null,
        advice           = null,
        locationLabel    = o.optStringOrNull("location_label"),
        windSpeedKph     = o.optDoubleOrNull("wind_speed_kph"),
        windDir          = o.optStringOrNull("wind_dir"),
        conditionLabel   = o.optStringOrNull("condition_label"),
    )
}
