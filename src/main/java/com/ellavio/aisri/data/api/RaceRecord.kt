/*
 * Keyed race record whose actual time, run and projection may each be null.
 */
package com.ellavio.aisri.data.api

data class RaceRecord(
    val key: String,
    val label: String,
    val distLabel: String,
    val actualTime: String?,
    val actual: PbRun?,
    val projected: String?,
)
