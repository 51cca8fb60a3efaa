package com.ellavio.aisri.ui.screens.workouts

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * onClick listener for the Copy-to-Mine DropdownMenuItem: closes the menu
 * and copies the template.
 */
internal class CopyToMineAction(
    private val menuOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val onOpenCopy: (String) -> Unit,
    private val id: String,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before copyToMine is called, so each tap dismisses it whatever the
        // copy then does.
        menuOpen.value = false
        copyToMine(scope, busy, onOpenCopy, id, ctx)
    }
}
