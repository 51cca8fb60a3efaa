/*
 * Callback that closes a menu by setting its shared open flag to false.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false }
}
