package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.runtime.MutableState

/** Parameter holder for the Edit DropdownMenuItem onClick listener. */
internal class EditAction(
    private val onEdit: (String) -> Unit,
    private val id: String,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes before onEdit runs, even if onEdit leaves this screen.
        menuOpen.value = false
        onEdit(id)
    }
}
