package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

/**
 * onClick listener for the Add-to-Calendar DropdownMenuItem: closes the menu
 * and opens the date picker.
 */
internal class MenuPickDateAction(
    private val menuOpen: MutableState<Boolean>,
    private val pickDate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is hidden in the same step the picker opens, so both are never shown together.
        menuOpen.value = false
        pickDate.value = true
    }
}
