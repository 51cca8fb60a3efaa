package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

/** Parameter holder for the Delete DropdownMenuItem onClick listener. */
internal class ShowDeleteConfirmAction(
    private val menuOpen: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only shows the confirmation; nothing is deleted until ConfirmDeleteAction runs.
        menuOpen.value = false
        confirmDelete.value = true
    }
}
