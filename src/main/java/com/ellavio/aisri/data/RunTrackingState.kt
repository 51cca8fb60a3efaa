package com.ellavio.aisri.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.OffsetDateTime

// Process-wide live run state. Compose-observable, so updating it recomposes everything that reads it.
object RunTrackingState
{
    var active by mutableStateOf(false)      // a recording session is in progress
    // Defaults to true so a new session starts unpaused.
    var running by mutableStateOf(true)      // not paused
    var distanceM by mutableStateOf(0.0)
    var elapsed by mutableStateOf(0)
    var gpsFix by mutableStateOf(false)
    var workoutType by mutableStateOf("run")
    var trainingType by mutableStateOf("Easy")
    val points = mutableStateListOf<Pair<Double, Double>>()      // lat/lng trail
    val recPoints = mutableStateListOf<Triple<Double, Double, Int>>() // full (lat, lng, Int) track

    // Latest fix and when the current session started.
    var lastLat by mutableStateOf<Double?>(null)
    var lastLng by mutableStateOf<Double?>(null)
    // A plain field, not state, so changing it doesn't recompose anything.
    var startIso: String? = null             // OffsetDateTime.now().toString() captured at reset

    /** Begin a fresh session of the given workout type, clearing any previous metrics. */
    fun reset(type: String)
    {
        // Starts a session (active = true) as well as zeroing the metrics.
        active = true; running = true; distanceM = 0.0; elapsed = 0; gpsFix = false
        workoutType = type; points.clear(); recPoints.clear()
        // ISO-8601 string that includes the device's current UTC offset.
        startIso = OffsetDateTime.now().toString()
        // Leaves no fix from the previous session readable.
        lastLat = null; lastLng = null
    }
}
