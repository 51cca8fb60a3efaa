/*
 * Each call only sets the shared showUnitsState flag to true; nothing here resets it.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

// Opens the units picker.
internal class ShowUnitsSetter(
    private val showUnitsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUnitsState.value = true
    }
}
