/*
 * Sets the Strava-connected flag from the fetched profile; errors leave the flag unchanged.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun loadStravaConnected(tok: String, stravaOn: MutableState<Boolean>) {
    // The profile call also gets a setter for the same flag, and the flag is then set from the
    // returned profile.
    runCatching { val p = ApiClient.profile(tok, StravaConnectedSetter(stravaOn)); stravaOn.value = p.stravaConnected }
}
