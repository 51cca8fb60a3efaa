/*
 * STAND-IN for the phone's GPS behind Google Play services' fused location client (see
 * stubs/com/google/android/gms/location/FusedLocationProviderClient.kt). Each requestLocationUpdates
 * replays, from its start, the track points of the GPX file named by the system property
 * `ellavio.location.gpx` to that callback on the given looper: one fix per tick, a tick being the
 * gap between the points' <time> stamps (the request's interval when they have none), each fix
 * 5 m accurate. Without the property no fix ever comes, as indoors. removeLocationUpdates stops it.
 */
package com.ellavio.aisri.stubs

import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

object GpxLocationProvider : FusedLocationProviderClient {
    const val PROP = "ellavio.location.gpx"

    private class Fix(val lat: Double, val lon: Double, val at: Instant?)

    private val replays = ConcurrentHashMap<LocationCallback, Thread>()

    private fun track(): List<Fix> {
        val gpx = File(System.getProperty(PROP) ?: return emptyList()).readText()
        return Regex("""<trkpt\s+lat="([-\d.]+)"\s+lon="([-\d.]+)"\s*>(.*?)</trkpt>""", RegexOption.DOT_MATCHES_ALL).findAll(gpx).map { m ->
            Fix(m.groupValues[1].toDouble(), m.groupValues[2].toDouble(),
                Regex("<time>(.*?)</time>").find(m.groupValues[3])?.let { Instant.parse(it.groupValues[1]) })
        }.toList()
    }

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val fixes = track()
        val handler = Handler(looper)
        val replay = Thread {
            try {
                fixes.forEachIndexed { i, f ->
                    val prev = fixes.getOrNull(i - 1)
                    if (prev != null) Thread.sleep(if (prev.at != null && f.at != null) f.at.toEpochMilli() - prev.at.toEpochMilli() else request.intervalMillis)
                    val loc = Location("gps").apply {
                        latitude = f.lat; longitude = f.lon; accuracy = 5f; time = System.currentTimeMillis()
                    }
                    handler.post { if (replays.containsKey(callback)) callback.onLocationResult(LocationResult.create(listOf(loc))) }
                }
            } catch (_: InterruptedException) {
            }
        }
        replays.put(callback, replay)?.interrupt()
        replay.isDaemon = true
        replay.start()
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        replays.remove(callback)?.interrupt()
        return Tasks.forResult(null)
    }
}
