/*
 * Stores label edits truncated to 60 characters; unlike the numeric fields, it leaves the error
 * message untouched.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/label-onChange
internal class StepEditSheetLabelChange(private val labelState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { labelState.value = it.take(60) }
}
