/*
 * Callback object that closes the race dropdown by setting its shared open flag to false.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseRaceMenu(
    private val raceMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        raceMenuOpen.value = false
    }
}
