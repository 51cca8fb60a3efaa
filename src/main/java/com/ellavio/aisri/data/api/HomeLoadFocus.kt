/*
 * Holds a hasData flag and four optional counts that default to null; targetLow and targetHigh
 * default to 80 and 20.
 */
package com.ellavio.aisri.data.api

data class HomeLoadFocus(
    val hasData: Boolean,
    val low: Int? = null,
    val high: Int? = null,
    val anaerobic: Int? = null,
    val minutes: Int? = null,
    val targetLow: Int = 80,
    val targetHigh: Int = 20,
)
