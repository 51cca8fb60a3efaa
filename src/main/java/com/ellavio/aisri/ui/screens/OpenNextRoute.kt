package com.ellavio.aisri.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.health.connect.client.records.ExerciseRoute

import com.ellavio.aisri.data.HealthWorkout

/**
 * Pops the next queued workout, remembers it as pending and launches the route request for its
 * record; clears the pending workout when it has no record id.
 */
internal class OpenNextRoute(private val routeQueue: SnapshotStateList<HealthWorkout>, private val row: RowScope, private val routePending: MutableState<HealthWorkout?>, private val routeLauncher: ManagedActivityResultLauncher<String, ExerciseRoute?>) : () -> Unit {
    override operator fun invoke() {
        // The queue must be non-empty here, because removeAt(0) throws on an empty list.
        val next = routeQueue.removeAt(0)
        // Set before launching so the route result can be matched to this workout.
        routePending.value = next
        val rid = next.recordId
        // Without a record id there is nothing to request, so pending is cleared again.
        if (rid != null) routeLauncher.launch(rid) else routePending.value = null
    }
}
