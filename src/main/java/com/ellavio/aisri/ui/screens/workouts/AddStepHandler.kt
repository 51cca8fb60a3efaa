/*
 * Builds a no-argument callback that, when invoked, passes the step kind k, the step list, and the
 * dirty, addInto and addOpen states to addWorkoutStep.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ellavio.aisri.data.api.WorkoutStep

internal fun addStepHandler(k: String, steps: SnapshotStateList<WorkoutStep>, dirty: MutableState<Boolean>, addInto: MutableState<Int>, addOpen: MutableState<Boolean>): () -> Unit = {
    addWorkoutStep(steps, dirty, addInto, addOpen, k)
}
