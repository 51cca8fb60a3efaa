/*
 * Runs a Health Connect sync in a coroutine and turns its result into UI state: busy flag, summary
 * or refusal message, daily status, route-consent queue and last-success time. hcBusy is set
 * before the coroutine starts and cleared on both the refusal and the success path. The route
 * queue is rebuilt from each successful result, and OpenNextRoute later pops it.
 */
package com.ellavio.aisri.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.ellavio.aisri.data.HealthDailySummary
import com.ellavio.aisri.data.HealthSync
import com.ellavio.aisri.data.HealthWorkout

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "sync now" action — kicks off the HC sync and stores the rich result text.
 */
internal class StartHealthSync(private val scope: CoroutineScope, private val hcBusy: MutableState<Boolean>, private val hcResult: MutableState<String?>, private val context: Context, private val routeQueue: SnapshotStateList<HealthWorkout>, private val hcDailyStatus: MutableState<Pair<Boolean, String>?>, private val hcToStrava: MutableState<Boolean>, private val routesAdded: MutableState<Int>, private val hcLastSyncMs: MutableState<Long?>) : () -> Unit {
    override operator fun invoke() {
        // Runs synchronously before the coroutine is scheduled, so the tap shows as busy at once.
        hcBusy.value = true; hcResult.value = null
        scope.launch {
            hcDailyStatus.value = null   // clear the previous daily status before syncing
            // The Strava choice is read once here, so flipping the toggle mid-run does not change
            // this run.
            val r = HealthSync.run(context, hcToStrava.value)
            if (!r.ran) {   // refused (busy / no permission / signed out) — explain why
                // A null or unknown skip reason falls through to the generic failure message.
                hcResult.value = when (r.skipReason) {
                    "busy" -> "A sync is already running — give it a few seconds."
                    "no_permission" -> "Health Connect access was removed — tap Grant access."
                    "signed_out" -> "Please sign in first."
                    else -> "Sync failed — please try again."
                }
                // Leaves the route queue untouched and hcDailyStatus null.
                hcBusy.value = false; return@launch
            }
            // Queue the workouts whose route map still needs consent.
            routeQueue.clear()
            // Restarts the count for the newly built queue.
            routesAdded.value = 0
            routeQueue += r.routeConsentQueue
            val days = r.days
            // Totals span every entry in r.days; an empty list gives 0 steps, 0 kcal and 0.0 km.
            val steps = days.sumOf { d: HealthDailySummary -> d.steps }
            val kcal = days.sumOf { d: HealthDailySummary -> d.activeCaloriesKcal }.toInt()
            // For example, 12,345 m summed becomes 12.345 and prints as 12.3.
            val km = days.sumOf { d: HealthDailySummary -> d.distanceM } / 1000.0
            // Each note is empty unless its count is positive and starts with " · " so it chains
            // onto the summary.
            val routeNote = if (routeQueue.isNotEmpty()) " · ${routeQueue.size} run(s) can add a route map — tap Add route maps" else ""
            val stravaNote = if (r.pushedToStrava > 0) " · ${r.pushedToStrava} sent to Strava" else ""
            val dupNote = if (r.dupes > 0) " · ${r.dupes} already in ELLAVIO" else ""
            // For example, 45000 steps, 2100 kcal, 32.4 km, 3 imported, 1 duplicate gives "Synced
            // 7d: 45,000 steps · 2100 kcal · 32.4 km · imported 3 workout(s) · 1 already in
            // ELLAVIO".
            hcResult.value = "Synced 7d: %,d steps · %d kcal · %.1f km · imported %d workout(s)%s%s%s".format(steps, kcal, km, r.imported, dupNote, stravaNote, routeNote)
            hcDailyStatus.value = r.dailyStatus
            // Read back from HealthSync after the run, not taken from the result.
            hcLastSyncMs.value = HealthSync.lastSuccessMs(context)
            hcBusy.value = false
        }
    }
}
