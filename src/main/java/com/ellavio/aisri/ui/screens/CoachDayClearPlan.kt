package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

/** Deletes the plan on [dateIso] for [athleteId], then calls [onSaved] on finish. */
internal suspend fun clearCoachDayPlan(
    onSaved: () -> Unit,
    athleteId: String,
    dateIso: String,
    busy: MutableState<Boolean>,
) {
    // With no session token nothing is deleted, yet busy is still cleared and onSaved still runs.
    Session.token?.let { ApiClient.coachClearAthletePlan(it, athleteId, dateIso) }
    busy.value = false
    onSaved()
}
