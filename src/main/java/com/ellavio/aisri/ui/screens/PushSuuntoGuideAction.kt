package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient

// Sends the workout to Suunto; a null name means the push failed.
internal suspend fun pushSuuntoGuideAction(
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Without a session token the push is skipped, so name stays null and the failure text shows.
    val name = Session.token?.let { ApiClient.pushSuuntoGuide(it) }
    note.value = if (name != null) {
        "Sent \"$name\" to your Suunto — open the Suunto app to see it, it flows to the watch on next sync."
    } else {
        "Couldn't send the workout — try again."
    }
    // Cleared on both outcomes so the action can be retried.
    busy.value = false
}
