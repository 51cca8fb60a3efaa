/*
 * Selects target kind k and clears the error; unlike the intensity selector, it keeps any time and
 * distance texts already entered.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/target-kind-chip
internal class StepEditSheetTargetKindSelect(private val k: String, private val targetKindState: MutableState<String>, private val errState: MutableState<String?>) : () -> Unit {
    override fun invoke() { targetKindState.value = k; errState.value = null }
}
