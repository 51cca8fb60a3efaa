/*
 * Opens the overflow menu by setting the shared open flag to true.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

private class OpenOverflowAction(private val overflowOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        overflowOpen.value = true
    }
}
