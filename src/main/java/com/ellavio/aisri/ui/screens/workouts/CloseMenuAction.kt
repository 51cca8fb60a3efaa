/*
 * Reusable click callback that hides the menu by clearing menuOpen.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = false }
}
