/*
 * Sends the collected answers and squat depth to the server as one payload, then updates the
 * shared saving and error states the caller observes.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

import kotlinx.coroutines.CoroutineScope

internal class SubmitPillarsAction(
    private val values: SnapshotStateMap<String, String>,
    private val onDone: () -> Unit,
    private val squatDepth: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val p = buildPayload(values, squatDepth.value)
        // With no session token nothing is sent and onDone still runs, so the flow closes without
        // saving.
        val token = Session.token ?: run {
            saving.value = false
            onDone()
            return
        }
        // onDone runs only once the server has the answers; a failure is shown, and the button
        // stays for another try.
        val ok = runCatching { ApiClient.submitPillars(token, p) }.getOrDefault(false)
        // Reset on both paths, so a false result or a caught exception ends the saving state.
        saving.value = false
        if (ok) onDone() else error.value = "Couldn't send your answers — try again."
    }
}
