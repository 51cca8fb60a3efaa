/*
 * Each invocation flips the shared Boolean state, so two calls restore its starting value.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class Vo2SetAnalysisCardAllColsToggle(
    private val allColsState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        allColsState.value = !allColsState.value
    }
}
