/*
 * Immutable value record for one effort, linked to a segment through segmentId, with an integer
 * duration.
 */
package com.ellavio.aisri.data

data class SegmentEffort(
    val id: Long,
    val segmentId: Long,
    val durationS: Int,
    val dateIso: String,
    val activityName: String
)
