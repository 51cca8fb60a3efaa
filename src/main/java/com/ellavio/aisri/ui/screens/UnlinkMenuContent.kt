/*
 * Adds the overflow menu's "Unlink all watches" item. Clicking it clears any earlier unlink note
 * or error, closes the menu and selects every watch as the unlink target.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ColumnScope.UnlinkMenuContent(
  unlinkError: MutableState<String?>,
  unlinkNote: MutableState<String?>,
  overflowOpen: MutableState<Boolean>,
  target: MutableState<UnlinkTarget?>,
) {
    // Stale messages are wiped before the new target is set.
    DropdownMenuItem(onClick = { unlinkError.value = null
                    unlinkNote.value = null
                    overflowOpen.value = false
                    target.value = UnlinkTarget.All }, text = { androidx.compose.material3.Text(text = "Unlink all watches") },)
}
