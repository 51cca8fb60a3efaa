package com.ellavio.aisri.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.RowScope

import com.ellavio.aisri.data.api.Race

// Opens the race's registration page; failures (e.g. no browser or a bad URL) are ignored.
private fun RowScope.raceCardOpenRegistration(context: Context, r: Race) {
    // startActivity throws when no app can handle the link; runCatching makes that a silent no-op.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.registrationUrl)))
    }
}
