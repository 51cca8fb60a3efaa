/*
 * Cancels the pending unlink by setting the selected target back to null.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

private class UnlinkDismissAction(private val target: MutableState<UnlinkTarget?>) : () -> Unit {
    override fun invoke() {
        target.value = null
    }
}
