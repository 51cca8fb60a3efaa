package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.RecordedRun
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import kotlinx.coroutines.delay

// Saving the run = record to backend (+ optional Strava push), then a short pause while a segment message is shown.
private suspend fun saveRun(rec: RecordedRun, onSaved: () -> Unit, strava: () -> Boolean, segmentMsg: () -> String?, setSaving: (Boolean) -> Unit) {
    val token = Session.token
    if (token != null) {
        // A failed upload yields null, which skips the Strava push; the run is still cleared
        // below.
        val webId = runCatching { ApiClient.recordRun(token, "ELLAVIO Run", rec.distanceM, rec.movingTimeS, rec.startTimeIso, rec.points, rec.plannedLogDate) }.getOrNull()
        if (webId != null && strava()) { runCatching { ApiClient.pushToStrava(token, webId) } }
    }
    // Pause only when a segment message exists, so it stays visible.
    if (segmentMsg() != null) delay(1100)
    rec.clear(); setSaving(false); onSaved()
}
