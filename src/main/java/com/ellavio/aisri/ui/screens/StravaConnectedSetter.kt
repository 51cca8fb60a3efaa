/*
 * Callback that copies a profile's Strava-connected flag into Compose state; loadStravaConnected
 * passes it to the profile fetch.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.UserProfile

internal class StravaConnectedSetter(val stravaOn: MutableState<Boolean>) : (UserProfile) -> Unit {
    override fun invoke(it: UserProfile) { stravaOn.value = it.stravaConnected }
}
