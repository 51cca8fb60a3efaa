/*
 * Sets the shared tab state to its key k; repeated calls leave it unchanged.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class Vo2SetAnalysisCardTabSelect(
    private val k: String,
    private val tabState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        tabState.value = k
    }
}
