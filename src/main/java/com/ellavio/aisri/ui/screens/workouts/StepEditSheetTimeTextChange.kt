/*
 * Handles time field edits: keeps at most eight characters, so "123456789" is stored as
 * "12345678", and clears the current error.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/time-target-onChange
internal class StepEditSheetTimeTextChange(private val timeTextState: MutableState<String>, private val errState: MutableState<String?>) : (String) -> Unit {
    override fun invoke(it: String) { timeTextState.value = it.take(8); errState.value = null }
}
