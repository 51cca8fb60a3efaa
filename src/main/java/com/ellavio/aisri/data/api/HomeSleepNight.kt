/*
 * One night's sleep entry: the date is required, while hours, score and source may be null.
 */
package com.ellavio.aisri.data.api

data class HomeSleepNight(
    val date: String,
    val hours: Double?,
    val score: Int?,
    val source: String?
)
