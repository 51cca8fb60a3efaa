/*
 * Composable that lays out one OptionChip per STEP_TYPES entry, selecting the chip whose key
 * equals typeState; tapping a chip runs a StepEditSheetTypeSelect bound to that key.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// LAMBDA: StepEditSheet/type-chips
internal class StepEditSheetTypeChips(private val typeState: MutableState<String>) {
    @Composable operator fun invoke(scope: FlowRowScope) {
        STEP_TYPES.forEach { (k, label) -> OptionChip(label, typeState.value == k, onClick = StepEditSheetTypeSelect(k, typeState)) }
    }
}
