/*
 * Selects intensity kind k; the low and high range texts are cleared only when k differs from the
 * current kind, so re-tapping the selected chip keeps typed bounds, while the error is cleared
 * either way.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/intensity-chip
internal class StepEditSheetIntensitySelect(private val k: String, private val intKindState: MutableState<String>, private val loTextState: MutableState<String>, private val hiTextState: MutableState<String>, private val errState: MutableState<String?>) : () -> Unit {
    override fun invoke() { if (intKindState.value != k) { loTextState.value = ""; hiTextState.value = "" }; intKindState.value = k; errState.value = null }
}
