/*
 * Draws one OptionChip per ZONES entry inside a flow row, marking as selected the chip whose key
 * equals zone.value; clicking a chip stores its key in zone.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FlowRowScope.StepEditZoneChips(zone: MutableState<String>) {
    ZONES.forEach { (k, l) -> OptionChip(l, zone.value == k) { zone.value = k } }
}
