/*
 * Holds a hasData flag with an optional weekly count; target defaults to 150.
 */
package com.ellavio.aisri.data.api

data class HomeIntensityMinutes(
    val hasData: Boolean,
    val week: Int? = null,
    val target: Int = 150,
)
