/*
 * Reusable click callback that hides the delete confirmation by clearing confirmDelete.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

internal class DismissDeleteAction(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmDelete.value = false }
}
