/*
 * Starts unlinking one watch. It wipes earlier unlink messages, closes the overflow menu and sets
 * UnlinkTarget.One for that watch, the same steps as the all-watches menu item.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.api.PairedWatch

private class UnlinkWatchAction(
    private val watch: PairedWatch,
    private val unlinkError: MutableState<String?>,
    private val unlinkNote: MutableState<String?>,
    private val overflowOpen: MutableState<Boolean>,
    private val target: MutableState<UnlinkTarget?>,
) : () -> Unit {
    override fun invoke() {
        unlinkError.value = null; unlinkNote.value = null
        overflowOpen.value = false; target.value = UnlinkTarget.One(watch)
    }
}
