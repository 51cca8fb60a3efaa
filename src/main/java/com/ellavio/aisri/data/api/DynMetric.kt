/*
 * One metric's unit, optional mean, in-range percentage, status and target bounds, plus its dated
 * samples.
 */
package com.ellavio.aisri.data.api

data class DynMetric(
    val key: String,
    val label: String,
    val unit: String,
    val mean: Double?,
    val inRangePct: Double?,
    val status: String?,
    val targetLow: Double?,
    val targetHigh: Double?,
    val samples: List<DynSample>,
)
