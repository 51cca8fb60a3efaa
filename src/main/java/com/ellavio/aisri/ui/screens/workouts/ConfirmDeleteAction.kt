/*
 * Confirm-click callback: clears confirmDelete, then passes scope, busy, id, onBack and ctx to the
 * shared delete function.
 */
package com.ellavio.aisri.ui.screens.workouts

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * onClick for the delete-confirmation button: hides the confirmation and
 * deletes the template.
 */
internal class ConfirmDeleteAction(
    private val confirmDelete: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val id: String,
    private val onBack: () -> Unit,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Cleared before delete is called, so the dialog closes whatever delete then does.
        confirmDelete.value = false
        delete(scope, busy, id, onBack, ctx)
    }
}
