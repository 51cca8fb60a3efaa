/*
 * Serves as a zero-argument click callback. Each call checks the time first, then the date. Only
 * when both pass does it set the saving flag and post the result on the given coroutine scope,
 * clearing the flag once the request ends.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Save action of LogRaceDialog: validates the time and date, then posts the race result.
internal class LogRaceDialogSaveHandler(
    private val columnScope: ColumnScope,
    private val scope: CoroutineScope,
    private val timeState: MutableState<String>,
    private val dateState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val savingState: MutableState<Boolean>,
    private val onSaved: () -> Unit,
    private val keyState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val secs = parseClock(timeState.value)
        // Surrounding spaces are trimmed, and any parse exception just marks the date invalid.
        val dateOk = runCatching { LocalDate.parse(dateState.value.trim()) }.isSuccess
        when {
            // A null from parseClock means the time is rejected; it is checked first, so when both
            // fields are bad only this message shows.
            secs == null -> errorState.value = "Enter the time as mm:ss (e.g. 20:00)"
            !dateOk -> errorState.value = "Enter the date as YYYY-MM-DD"
            else -> {
                savingState.value = true
                scope.launch {
                    val token = Session.token
                    // A missing session token and any exception from the call both count as
                    // failure and give the same retry message.
                    val ok = token != null && runCatching {
                        ApiClient.logRaceResult(token, keyState.value, secs, dateState.value.trim())
                    }.isSuccess
                    // This is cleared on success and on failure alike, before onSaved runs.
                    savingState.value = false
                    if (ok) onSaved() else errorState.value = "Couldn't save — check your connection and try again"
                }
            }
        }
    }
}
