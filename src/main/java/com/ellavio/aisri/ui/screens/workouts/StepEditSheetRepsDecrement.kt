/*
 * Lowers the repeat count by one only while it is above 1, so the decrement stops at 1 and further
 * taps do nothing.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/reps-decrement
internal class StepEditSheetRepsDecrement(private val repsState: MutableState<Int>) : () -> Unit {
    override fun invoke() { if (repsState.value > 1) repsState.value -= 1 }
}
