/*
 * Turns the edit sheet's current form state into a WorkoutStep when invoked and hands it to
 * onDone. Every form field arrives as a shared MutableState holder, so the action reads whatever
 * values are current at click time, not values captured at construction.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.WorkoutStep

// LAMBDA: StepEditSheet/done-onClick
internal class StepEditSheetDoneAction(
    private val onDone: (WorkoutStep) -> Unit,
    private val isRepeat: Boolean,
    private val initialStep: WorkoutStep?,
    private val repsState: MutableState<Int>,
    private val labelState: MutableState<String>,
    private val targetKindState: MutableState<String>,
    private val timeTextState: MutableState<String>,
    private val errState: MutableState<String?>,
    private val kmTextState: MutableState<String>,
    private val intKindState: MutableState<String>,
    private val zoneState: MutableState<String>,
    private val loTextState: MutableState<String>,
    private val hiTextState: MutableState<String>,
    private val typeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // When buildStepEditSheet returns null, the safe-call let skips onDone entirely, so no
        // step is delivered and the sheet stays open for correction.
        buildStepEditSheet(isRepeat, initialStep, repsState,
            labelState, targetKindState, timeTextState, errState,
            kmTextState, intKindState, zoneState, loTextState, hiTextState, typeState
        )?.let(onDone)
    }
}
