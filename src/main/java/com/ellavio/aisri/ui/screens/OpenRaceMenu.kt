/*
 * Callback that opens the race dropdown by setting its shared open flag to true.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenRaceMenu(
    private val raceMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        raceMenuOpen.value = true
    }
}
