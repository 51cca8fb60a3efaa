package com.ellavio.aisri.data.api

/**
 * Execution status for one planned step.
 *
 * @param label        human string describing the status.
 * @param paceDeltaSec pace difference in whole seconds (null when unknown).
 * @param hrDelta      heart-rate difference (null when unknown).
 * @param execution    short human summary of the comparison.
 */
data class WorkoutExec(
    val status: String,
    val label: String,
    val paceDeltaSec: Int?,
    val hrDelta: Double?,
    val execution: String?,
)
