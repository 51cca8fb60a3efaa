/*
 * STAND-IN, not the library: Google Play services' fused location client as the app calls it
 * (RunTrackingService and the run start screen), for runs under Robolectric where Play services
 * does not answer. Built only with the tests (stubs/), it takes the place of the library's
 * interface of the same name on the test class path, so the app's own code stays as on a phone.
 * LocationServices hands out com.ellavio.aisri.stubs.GpxLocationProvider, which feeds each
 * registered LocationCallback the fixes of the GPX file named by the system property
 * `ellavio.location.gpx`, one fix per tick.
 */
package com.google.android.gms.location

import android.content.Context
import android.os.Looper
import com.ellavio.aisri.stubs.GpxLocationProvider
import com.google.android.gms.tasks.Task

interface FusedLocationProviderClient {
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void>

    fun removeLocationUpdates(callback: LocationCallback): Task<Void>
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = GpxLocationProvider
}
