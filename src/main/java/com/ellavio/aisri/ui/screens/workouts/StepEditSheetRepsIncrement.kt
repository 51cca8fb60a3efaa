/*
 * Raises the repeat count by one only while it is below 50, so the count stops at 50 and further
 * taps are ignored.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/reps-increment
internal class StepEditSheetRepsIncrement(private val repsState: MutableState<Int>) : () -> Unit {
    override fun invoke() { if (repsState.value < 50) repsState.value += 1 }
}
