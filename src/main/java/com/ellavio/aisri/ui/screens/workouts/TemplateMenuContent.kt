/*
 * Builds the template actions dropdown in a ColumnScope, wiring each item to a small callback that
 * flips shared MutableState flags or calls a shared helper. Copy and Add-to-Calendar are always
 * shown; Edit and Delete appear only when t holds a non-official template. Delete merely closes
 * the menu and raises confirmDelete, so deletion waits for the confirmation callback.
 */
package com.ellavio.aisri.ui.screens.workouts

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ellavio.aisri.data.api.WorkoutTemplate

import kotlinx.coroutines.CoroutineScope

/**
 * Dropdown menu content for the template actions menu. Edit and Delete are
 * only offered for non-official templates.
 */
internal class TemplateMenuContent(
    private val onEdit: (String) -> Unit,
    private val id: String,
    private val t: MutableState<WorkoutTemplate?>,
    private val menuOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onOpenCopy: (String) -> Unit,
    private val ctx: Context,
    private val pickDate: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val tplVal = t.value
        // A null t counts as not editable, which hides Edit and Delete.
        val editable = tplVal != null && !tplVal.isOfficial
        // Built fresh on each recomposition, unlike the remembered callbacks below.
        DropdownMenuItem(
            text = { Text("Copy to mine") },
            onClick = CopyToMineAction(menuOpen, scope, busy, onOpenCopy, id, ctx),
        )
        // With no keys, the first instance is reused across recompositions.
        DropdownMenuItem(
            text = { Text("Add to Calendar…") },
            onClick = remember { MenuPickDateAction(menuOpen, pickDate) },
        )
        if (editable) {
            // Keyed on onEdit and id, so a changed id yields a new EditAction.
            DropdownMenuItem(
                text = { Text("Edit") },
                onClick = remember(onEdit, id) { EditAction(onEdit, id, menuOpen) },
            )
            DropdownMenuItem(
                text = {
                    Text("Delete", color = androidx.compose.ui.graphics.Color.Red)
                },
                onClick = remember { ShowDeleteConfirmAction(menuOpen, confirmDelete) },
            )
        }
    }
}
