/*
 * Sends the entered training preferences to the API, then clears the saving flag and reports
 * completion.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun saveTrainingPrefs(
    onSaved: () -> Unit,
    mileage: MutableState<String>,
    level: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // With no token the request is skipped, yet saving still ends and onSaved still runs;
    // non-numeric mileage goes out as null.
    Session.token?.let {
        ApiClient.updateTrainingPrefs(
            it,
            mileage.value.toIntOrNull(),
            level.value,
            null
        )
    }
    saving.value = false
    onSaved()
}
