/*
 * Pairs a zone name with a percentage that may be null.
 */
package com.ellavio.aisri.data.api

data class ZonePct(
    val zone: String,
    val pct: Int?,
)
