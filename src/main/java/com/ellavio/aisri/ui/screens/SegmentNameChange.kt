/*
 * Text-change handler that writes each new value into the segment-name state.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SegmentNameChange(
    private val segmentName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        segmentName.value = v
    }
}
