/*
 * Sends the coach's plan for one athlete and day to the server, clears the busy flag, then either
 * calls onSaved or shows an error message.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

/**
 * The coach sets/edits the athlete's plan. Calls [onSaved] on success, otherwise shows an error
 * message.
 */
internal suspend fun saveCoachDayPlan(
    onSaved: () -> Unit,
    athleteId: String,
    dateIso: String,
    type: String,
    label: String,
    km: String,
    min: String,
    zone: String,
    reason: String,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
) {
    // With no session token, no request is made and ok is false; unparseable km or min and a blank
    // zone or reason are sent as null.
    val ok = Session.token?.let { token ->
        ApiClient.coachSetAthletePlan(
            token, athleteId, dateIso, type,
            label.ifBlank { "Coach session" },
            km.toDoubleOrNull(), min.toIntOrNull(),
            zone.ifBlank { null }, reason.ifBlank { null },
        )
    } ?: false
    busy.value = false
    if (ok) onSaved() else msg.value = "Couldn't save — try again."
}
