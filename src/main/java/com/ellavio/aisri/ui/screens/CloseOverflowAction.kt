/*
 * Closes the overflow menu by writing false into the shared open flag.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

private class CloseOverflowAction(private val overflowOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        overflowOpen.value = false
    }
}
