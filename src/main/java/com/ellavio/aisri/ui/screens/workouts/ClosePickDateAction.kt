/*
 * Reusable click callback that hides the date picker by clearing pickDate.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal class ClosePickDateAction(private val pickDate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { pickDate.value = false }
}
