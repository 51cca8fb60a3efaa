/*
 * Pairs a month label with km, minutes and a count.
 */
package com.ellavio.aisri.data.api

data class SummaryMonth(val month: String, val km: Double, val timeMin: Double, val count: Int)
