package com.ellavio.aisri.data

import android.util.Log
import com.ellavio.aisri.data.api.ApiClient
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uploads daily Health Connect aggregates to the backend. Only days that have
 * *some* data are sent.
 */
object HealthDailyUploader {
    private const val TAG = "HealthDailyUploader"
    /**
     * SupervisorJob keeps one failed upload from cancelling the scope, so later launches still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = AtomicBoolean(false)

    /** A day carrying no real signal is skipped, not uploaded as zeros. */
    fun hasData(d: HealthDailySummary): Boolean =
        d.steps > 0L || d.activeCaloriesKcal > 0.0 || d.distanceM > 0.0 ||
            (d.avgHeartRate ?: 0L) > 0L ||
            (d.sleepMin ?: 0L) > 0L || (d.rhrTrue ?: 0L) > 0L || (d.hrvRmssd ?: 0.0) > 0.0

    /** Split into date-sorted batches of at most 60 days. */
    fun batches(days: List<HealthDailySummary>): List<List<HealthDailySummary>> =
        days.filter { hasData(it) }.sortedBy { it.date }.chunked(ApiClient.HEALTH_DAILY_MAX_BATCH)

    /**
     * Upload in the background. Calls [onDone] (main thread) with (stored>0, message).
     * Returns false if an upload is already running.
     */
    fun uploadAsync(
        token: String,
        days: List<HealthDailySummary>,
        onDone: (ok: Boolean, message: String) -> Unit,
    ): Boolean {
        val batches = batches(days)
        if (batches.isEmpty()) {
            // Runs synchronously on the caller's thread and leaves inFlight untouched.
            onDone(true, "Daily health: no step/HR/sleep data in Health Connect to send.")
            return true
        }
        // Only one upload runs at a time; a concurrent call gets false and its onDone is never
        // called.
        if (!inFlight.compareAndSet(false, true)) return false
        scope.launch {
            val (ok, msg) = try {
                uploadNow(token, days)
            } finally {
                // Cleared even if uploadNow throws, so the next call can start; onDone is skipped
                // then.
                inFlight.set(false)
            }
            withContext(Dispatchers.Main) { onDone(ok, msg) }
        }
        return true
    }

    /**
     * Uploads all batches and returns (ok, message). Uses the same batching as
     * [uploadAsync]; [inFlight] is not engaged here.
     */
    suspend fun uploadNow(token: String, days: List<HealthDailySummary>): Pair<Boolean, String> {
        val batches = batches(days)
        if (batches.isEmpty()) {
            return true to "Daily health: no step/HR/sleep data in Health Connect to send."
        }
        val results = try {
            // Batches go one after another; a throw drops the totals of batches already sent and
            // reports failure.
            batches.map { ApiClient.uploadHealthDaily(token, it) }
        } catch (t: Throwable) {
            return false to "Daily health upload failed (${t.message ?: "network error"}) — tap Sync now to retry."
        }
        val received = results.sumOf { it.received }
        val stored = results.sumOf { it.stored }
        val rejected = results.sumOf { it.failed }
        val schemaRejects = results.sumOf { it.rejectedFields }
        if (schemaRejects > 0) Log.i(TAG, "server rejected $schemaRejects value(s) (out of range / inconsistent)")
        // Success needs at least one stored day, e.g. 5 received, 0 stored gives false.
        return if (stored > 0) {
            val rej = if (rejected > 0) " · $rejected rejected" else ""
            val ready = if (results.any { it.readinessTouched }) " · Morning Check updated" else ""
            true to "Daily health sent: $stored day(s)$rej$ready"
        } else {
            false to "Daily health: server stored 0 of $received day(s)"
        }
    }
}
