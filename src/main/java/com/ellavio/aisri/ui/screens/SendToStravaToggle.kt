package com.ellavio.aisri.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.HealthSync

/**
 * The "send to Strava" switch — mirrors the choice into state, then persists the preference.
 */
internal class SendToStravaToggle(private val context: Context, private val hcToStrava: MutableState<Boolean>) : (Boolean) -> Unit {
    /**
     * State is updated first so the switch reflects the choice at once, then the preference is
     * persisted.
     */
    override operator fun invoke(on: Boolean) {
        hcToStrava.value = on; HealthSync.setSendToStrava(context, on)
    }
}
