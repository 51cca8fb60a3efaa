/*
 * Converts the check-in form's states into values, sends them through ApiClient.logReadiness, then
 * clears the saving flag and either calls the success callback or writes an error into the error
 * state.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.CheckInScale
import com.ellavio.aisri.data.api.ApiClient

/**
 * Logs the check-in. On success calls [onSaved]; on failure shows an error
 * asking the athlete to retry.
 */
suspend fun saveCheckIn(
    onSaved: () -> Unit,
    tok: String,
    feelState: MutableState<String>,
    sleepState: MutableState<String>,
    hrvState: MutableState<String>,
    rhrState: MutableState<String>,
    sleepHrsState: MutableState<String>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String>
) {
    // Any exception from the conversions or the API call becomes a failed result rather than
    // escaping the function.
    val result = runCatching {
        val feelValue = CheckInScale.feelValue(feelState.value)
        val sleepValue = CheckInScale.sleepValue(sleepState.value)
        // Blank or non-numeric text such as "abc" becomes null instead of throwing.
        val hrv = hrvState.value.toDoubleOrNull()
        val rhr = rhrState.value.toIntOrNull()
        val sleepHrs = sleepHrsState.value.toDoubleOrNull()
        ApiClient.logReadiness(tok, feelValue, sleepValue, hrv, rhr, sleepHrs)
    }
    // This is cleared before branching, so the saving flag is reset on both success and failure.
    savingState.value = false
    // A null or blank exception message falls back to "network error".
    if (result.isSuccess) onSaved() else errorState.value =
        "Check-in NOT saved (${result.exceptionOrNull()?.message?.ifBlank { null } ?: "network error"}). Check your connection and tap Save again."
}
