/*
 * Picks the red label text for the unlink button from two flags, and the in-progress state
 * outranks the one-or-all choice.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ellavio.aisri.ui.theme.ellavioRed

@Composable
private fun RowScope.UnlinkButtonLabel(
  all: Boolean,
  unlinking: MutableState<Boolean>,
) {
    Text(text = when {
                                // Checked first, so while unlinking is true the label reads
                                // "Unlinking…" even if all is set.
                                unlinking.value -> "Unlinking…"
                                all -> "Unlink all"
                                else -> "Unlink"
                            }, color = ellavioRed,)
}
