/*
 * Handles edits to the upper range field: keeps at most the first three characters of the input,
 * so "1234" is stored as "123", and clears any pending error.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/range-hi-onChange
internal class StepEditSheetHiTextChange(
    private val hiTextState: MutableState<String>,
    private val errState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) { hiTextState.value = it.take(3); errState.value = null }
}
