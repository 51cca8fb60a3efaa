/*
 * Sets a chart's accessibility description from the latest weekly distance, reading the state each
 * time semantics are applied.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class WeeklyDistanceDescription(
    private val weeklyKm: MutableState<List<Float>>
) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The list must be non-empty, and toInt truncates, so 12.9 km reads as 12.
        semantics.contentDescription = "Weekly distance chart, 12 weeks, this week ${weeklyKm.value.last().toInt()} kilometres"
    }
}
