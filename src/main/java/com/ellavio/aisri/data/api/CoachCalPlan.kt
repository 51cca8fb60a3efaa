/*
 * Planned calendar day decoded by Moshi; @Json maps snake_case keys, and km bounds and label are
 * nullable.
 */
package com.ellavio.aisri.data.api

import com.squareup.moshi.Json

data class CoachCalPlan(
    @Json(name = "day_num") val dayNum: Int,
    val type: String,
    @Json(name = "is_running") val isRunning: Boolean,
    @Json(name = "km_lo") val kmLo: Double?,
    @Json(name = "km_hi") val kmHi: Double?,
    val title: String,
    val label: String?,
)
