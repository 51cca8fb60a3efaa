/*
 * Sends the unlink request for the chosen watch, or for all of them, in a coroutine launched on
 * the given scope. The unlinking flag stays raised while the call runs. The result becomes either
 * a note or an error message, and onChanged runs when the list may have changed.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.WatchPairLogic
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.AuthExpiredException
import com.ellavio.aisri.data.api.WatchUnlinkResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class UnlinkClickAction(
    private val scope: CoroutineScope,
    private val unlinking: MutableState<Boolean>,
    private val selected: UnlinkTarget,
    private val onChanged: () -> Unit,
    private val unlinkNote: MutableState<String?>,
    private val unlinkError: MutableState<String?>,
    private val target: MutableState<UnlinkTarget?>,
) : () -> Unit {
    override fun invoke() {
        // Without a session token it returns at once, leaving unlinking and target unchanged.
        val token = Session.token ?: return
        unlinking.value = true
        scope.launch {
            try {
                val result = when (val t = selected) {
                    is UnlinkTarget.One -> ApiClient.unlinkWatch(token, t.watch.id)
                    UnlinkTarget.All -> ApiClient.unlinkAllWatches(token)
                }
                when {
                    // NotFound only triggers onChanged, so no note or error is shown.
                    result == WatchUnlinkResult.NotFound -> onChanged()
                    result is WatchUnlinkResult.Unlinked ||
                        result is WatchUnlinkResult.AllUnlinked -> {
                        unlinkNote.value = WatchPairLogic.unlinkMessage(result)
                        onChanged()
                    }
                    else -> unlinkError.value = WatchPairLogic.unlinkMessage(result)
                }
            } catch (e: AuthExpiredException) {
                // Expired sessions are not reported as an unlink error.
            } catch (e: Exception) {
                // Other failures get this fixed message, not the exception text.
                unlinkError.value = "Couldn't unlink — try again."
            } finally {
                // Runs after every outcome, including the expired-session catch, so the target is
                // always cleared.
                unlinking.value = false
                target.value = null
            }
        }
    }
}
