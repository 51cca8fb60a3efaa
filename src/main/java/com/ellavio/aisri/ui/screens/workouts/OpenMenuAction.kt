/*
 * Reusable click callback that shows the menu by setting menuOpen to true.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal class OpenMenuAction(private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuOpen.value = true }
}
