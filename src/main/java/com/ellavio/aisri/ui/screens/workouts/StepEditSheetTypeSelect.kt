/*
 * Sets the step type to k; unlike the other selectors, it leaves the error message as it is.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/type-chip
internal class StepEditSheetTypeSelect(private val k: String, private val typeState: MutableState<String>) : () -> Unit {
    override fun invoke() { typeState.value = k }
}
