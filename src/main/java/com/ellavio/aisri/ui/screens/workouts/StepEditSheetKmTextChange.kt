/*
 * Handles distance field edits: stores at most the first six characters, for example "12.34567"
 * becomes "12.345", and clears the current error.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/distance-target-onChange
internal class StepEditSheetKmTextChange(private val kmTextState: MutableState<String>, private val errState: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) { kmTextState.value = it.take(6); errState.value = null }
}
