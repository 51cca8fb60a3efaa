/*
 * Holds three profile totals: yearly distance, lifetime distance and activity count.
 */
package com.ellavio.aisri.data.api

data class ProfileStats(
    val thisYearKm: Double,
    val lifetimeKm: Double,
    val totalActivities: Int,
)
