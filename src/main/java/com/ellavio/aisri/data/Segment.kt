/*
 * Immutable value record for a named route, holding an ordered list of number pairs plus a
 * distance.
 */
package com.ellavio.aisri.data

import kotlin.Pair

data class Segment(
    val id: Long,
    val name: String,
    val points: List<Pair<Double, Double>>,
    val distanceM: Double,
    val createdAtIso: String
)
