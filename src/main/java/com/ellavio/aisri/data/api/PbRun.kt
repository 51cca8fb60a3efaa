/*
 * One run's distance in kilometres plus text details, each nullable.
 */
package com.ellavio.aisri.data.api

data class PbRun(
    val distKm: Double?,
    val timeFormatted: String?,
    val pace: String?,
    val date: String?,
    val name: String?,
    val source: String?,
)
