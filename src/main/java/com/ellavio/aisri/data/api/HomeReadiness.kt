/*
 * Only hasData is required; reason, score, band and source default to null when omitted.
 */
package com.ellavio.aisri.data.api

data class HomeReadiness(
    val hasData: Boolean,
    val reason: String? = null,
    val score: Int? = null,
    val band: String? = null,
    val source: String? = null,
)
