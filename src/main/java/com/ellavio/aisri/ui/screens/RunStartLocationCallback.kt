/*
 * Publishes each result's last-fix accuracy, in metres, into shared Compose state and latches
 * `gpsReady`. Nothing here clears the flag, so a later worse fix leaves it true. A result with no
 * last location is ignored.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class RunStartLocationCallback(
    private val accuracyM: MutableState<Float?>,
    private val gpsReady: MutableState<Boolean>,
) : LocationCallback() {
    override fun onLocationResult(r: LocationResult) {
        r.lastLocation?.let {
            accuracyM.value = it.accuracy
            // GPS counts as ready once the fix is within 20 m
            if (it.accuracy <= 20f) gpsReady.value = true
        }
    }
}
