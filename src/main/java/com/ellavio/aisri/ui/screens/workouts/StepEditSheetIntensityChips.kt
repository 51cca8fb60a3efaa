/*
 * Composable that draws one OptionChip per INTENSITY_KINDS entry inside a flow row, marking the
 * chip whose key equals intKindState as selected. Each chip gets its own
 * StepEditSheetIntensitySelect bound to that key and the shared range and error states.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/intensity-chips
internal class StepEditSheetIntensityChips(
    private val intKindState: MutableState<String>,
    private val loTextState: MutableState<String>,
    private val hiTextState: MutableState<String>,
    private val errState: MutableState<String?>
) {
    @Composable operator fun invoke(scope: FlowRowScope) {
        // Each entry splits into a key, compared against intKindState, and the label shown on the
        // chip; a fresh select action is built on every recomposition.
        INTENSITY_KINDS.forEach { (k, label) ->
            OptionChip(
                label,
                intKindState.value == k,
                onClick = StepEditSheetIntensitySelect(k, intKindState, loTextState, hiTextState, errState)
            )
        }
    }
}
