/*
 * Pairs a week-start label with km, minutes and a count.
 */
package com.ellavio.aisri.data.api

data class SummaryWeek(val weekStart: String, val km: Double, val timeMin: Double, val count: Int)
