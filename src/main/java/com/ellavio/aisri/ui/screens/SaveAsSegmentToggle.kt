/*
 * Click handler that flips the shared save-as-segment flag on every call.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SaveAsSegmentToggle(
    private val saveAsSegment: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        saveAsSegment.value = !saveAsSegment.value
    }
}
