package com.ellavio.aisri.data

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ellavio.aisri.data.api.ApiClient
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex

/**
 * The transport: turns what Health Connect returns into backend calls. Three jobs:
 *  - Daily metrics → one daily upload.
 *  - Completed workouts → import with the run's GPS route when present; the backend
 *    reports workouts it already has as duplicates.
 *  - Optionally push each newly-imported workout to Strava, per the user's setting.
 *
 * This only reads from Health Connect, then imports a copy to AISRI.
 *
 * Triggered two ways, sharing [run]:
 *  - on app open / resume, throttled to once per [FOREGROUND_MIN_INTERVAL_MS];
 *  - a periodic WorkManager job ([HealthSyncWorker], enqueued by [schedule]).
 * A process-wide [Mutex] makes concurrent triggers safe — a second caller no-ops instead
 * of double-importing.
 */
object HealthSync {
  private const val TAG = "HealthSync"
  private const val WORK_NAME = "ellavio_health_connect_sync"
  private const val PREFS = "ellavio_health_sync"
  private const val KEY_LAST_OK_MS = "last_ok_ms"
  private const val KEY_TO_STRAVA = "to_strava"

  /** How many days back the daily upload covers. */
  const val DAYS_DAILY: Int = 7

  /** How far back to scan for completed workouts to import. */
  const val DAYS_WORKOUTS: Int = 14

  /** Period of the background sync job. */
  private const val BACKGROUND_PERIOD_HOURS = 6L

  /**
   * Minimum gap between automatic syncs run from app-open/resume, so a resume doesn't
   * re-read 14 days of workouts every time.
   */
  const val FOREGROUND_MIN_INTERVAL_MS: Long = 30L * 60 * 1000

  private val mutex = Mutex()

  /**
   * The application context keeps no Activity reachable from the prefs lookup.
   */
  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Wall-clock millis of the last sync whose daily upload succeeded, or 0 if never. */
  fun lastSuccessMs(context: Context): Long = prefs(context).getLong(KEY_LAST_OK_MS, 0L)

  /** Records now as the last good sync (here, and the manual sync, [HealthConnectManager.sync]). */
  fun markSynced(context: Context) = prefs(context).edit().putLong(KEY_LAST_OK_MS, System.currentTimeMillis()).apply()

  /** The "also send imported runs/rides to Strava" toggle — off by default. */
  fun sendToStrava(context: Context): Boolean =
    prefs(context).getBoolean(KEY_TO_STRAVA, false)

  fun setSendToStrava(context: Context, on: Boolean) {
    prefs(context).edit().putBoolean(KEY_TO_STRAVA, on).apply()
  }

  /** Whether Health Connect's background-read permission was granted. */
  suspend fun backgroundAllowed(context: Context): Boolean {
    val granted = HealthConnectManager.grantedPermissions(context)
    return HealthConnectManager.backgroundPermission in granted
  }

  /**
   * Run a sync automatically (app open/resume), but only if at least [minIntervalMs] has
   * passed since the last successful one.
   */
  suspend fun runIfDue(
    context: Context,
    minIntervalMs: Long = FOREGROUND_MIN_INTERVAL_MS,
  ): Outcome {
    // A never-synced install reads 0 here, so the gap is huge and the sync runs. The default gap
    // is 30 × 60 × 1000 = 1,800,000 ms.
    if (System.currentTimeMillis() - lastSuccessMs(context) < minIntervalMs) {
      return Outcome(ran = false, skipReason = "recent")
    }
    return run(context)
  }

  /**
   * Run a full sync and report what happened. Exceptions are logged and surfaced via
   * [Outcome] rather than thrown. Skips cleanly (ran=false) when not signed in, Health
   * Connect is unavailable, permission is missing, or another sync is already in flight.
   */
  suspend fun run(context: Context, pushToStrava: Boolean? = null): Outcome {
    val appContext = context.applicationContext
    val token = Session.token
    // The token is read once, so every call in this sync uses the same value.
    if (token.isNullOrBlank()) return Outcome(ran = false, skipReason = "signed_out")
    if (HealthConnectManager.availability(appContext) != HealthConnectAvailability.AVAILABLE) {
      return Outcome(ran = false, skipReason = "health_connect_unavailable")
    }
    // Requires every permission in the set. The background-read permission is checked separately
    // by backgroundAllowed.
    if (!HealthConnectManager.grantedPermissions(appContext)
        .containsAll(HealthConnectManager.permissions)) {
      return Outcome(ran = false, skipReason = "no_permission")
    }
    // tryLock does not suspend, so a second trigger returns "busy" at once instead of queuing a
    // repeat import. The early returns above run before locking, so they need no unlock.
    if (!mutex.tryLock()) return Outcome(ran = false, skipReason = "busy")

    try {
      // An explicit argument overrides the stored toggle; null falls back to it.
      val toStrava = pushToStrava ?: sendToStrava(appContext)

      // 1. Daily metrics.
      var dailyReadOk = true
      val days = runCatching {
        // A failed daily read becomes an empty list and the sync continues. A failure in the
        // workout read below instead ends in the catch with ran=false.
        HealthConnectManager.readWeeklySummary(appContext, DAYS_DAILY)
      }.onFailure { dailyReadOk = false; Log.w(TAG, "daily read failed", it) }.getOrDefault(emptyList())

      // 2. Workouts → import; the backend reports already-imported ones as duplicates.
      val workouts = HealthConnectManager.readRecentWorkouts(appContext, DAYS_WORKOUTS)
      var imported = 0
      var dupes = 0
      var pushed = 0
      for (w in workouts) {
        // Exercise types with no mapping are never imported.
        val type = HealthConnectManager.workoutTypeFor(w.exerciseType) ?: continue
        // Skip runs under 100 m rather than importing a near-empty run.
        if (type == "run" && w.distanceM < 100.0) continue
        // Integer division truncates. For example, 1,800,900 ms gives 1800 s, and anything under
        // 1000 ms gives 0, which the next check skips.
        val seconds = ((w.endEpochMs - w.startEpochMs) / 1000).toInt()
        if (seconds <= 0) continue
        // ISO-8601 in UTC with a trailing "Z", whatever the device time zone.
        val startedAt = Instant.ofEpochMilli(w.startEpochMs).toString()
        val result = runCatching {
          ApiClient.importHealthWorkout(
            token = token,
            name = w.title,
            distanceM = w.distanceM,
            movingTimeS = seconds,
            startTimeIso = startedAt,
            workoutType = type,
            avgHr = w.avgHr,
            maxHr = w.maxHr,
            route = w.route,
          )
        }.onFailure { Log.w(TAG, "workout import failed", it) }.getOrNull() ?: continue
        // The pair is (workout id, already-existed). A failed import was logged and skipped above,
        // so it counts as neither imported nor duplicate.
        val wid = result.first
        val duplicate = result.second
        if (duplicate) dupes++ else {
          imported++
          // Push to Strava only on the first import (not for duplicates) and only when
          // the setting is on.
          if (toStrava) {
            // A thrown error or any result other than true counts as not pushed, and the error is
            // not logged.
            val ok = runCatching { ApiClient.pushToStrava(token, wid) }
              .getOrNull() == true
            if (ok) pushed++
          }
        }
      }

      // 3. Runs with no route whose route read needs location consent; the caller decides
      //    whether to prompt for it.
      val routeConsentQueue = workouts.filter { w ->
        HealthConnectManager.workoutTypeFor(w.exerciseType) == "run" &&
          w.distanceM >= 100.0 &&
          w.endEpochMs - w.startEpochMs > 0L &&
          w.route.isEmpty() && w.routeConsentNeeded && w.recordId != null
      }

      // 4. Daily totals → uploaded via HealthDailyUploader, which reports (ok, message).
      //    A failed daily read counts as a failed upload, so the throttle is not stamped.
      val dailyStatus = if (dailyReadOk) HealthDailyUploader.uploadNow(token = token, days = days)
        else Pair(false, "daily read failed")

      // Stamp the throttle only when the daily upload succeeded.
      if (dailyStatus.first) {
        // A failed daily upload leaves the old stamp, so the next resume runs again even though
        // workouts were already imported. The backend then reports those as duplicates.
        markSynced(appContext)
      }
      Log.i(TAG, "sync: days=${days.size} imported=$imported dupes=$dupes " +
        "pushed=$pushed daily=${dailyStatus.second}")
      return Outcome(
        ran = true,
        days = days,
        imported = imported,
        dupes = dupes,
        pushedToStrava = pushed,
        routeConsentQueue = routeConsentQueue,
        dailyStatus = dailyStatus,
      )
    } catch (e: Exception) {
      Log.w(TAG, "sync failed", e)
      return Outcome(ran = false, skipReason = "error: ${e.message}")
    } finally {
      // Reached only after tryLock succeeded, so this always releases a lock this call holds.
      mutex.unlock()
    }
  }

  /**
   * Enqueue the periodic background sync (keeps an existing schedule). Requires a network
   * connection and battery not low.
   */
  fun schedule(context: Context) {
    // With KEEP below, an already-enqueued job keeps its old period and constraints. A changed
    // interval applies only after cancel and re-schedule.
    val request = PeriodicWorkRequestBuilder<HealthSyncWorker>(
      BACKGROUND_PERIOD_HOURS,
      TimeUnit.HOURS,
    )
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .setRequiresBatteryNotLow(true)
          .build()
      )
      .build()
    // Scheduling failures are logged rather than thrown, so callers can invoke this
    // unconditionally.
    runCatching {
      WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
        WORK_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        request,
      )
    }.onFailure { Log.w(TAG, "could not schedule background sync", it) }
  }

  /** Cancel the periodic background sync. */
  fun cancel(context: Context) {
    // Failures here are silently ignored.
    runCatching { WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME) }
  }

  /** What a [run] did. [ran]=false ⇒ it didn't sync, and [skipReason] says why (signed out,
   *  busy, no_permission, …). */
  data class Outcome(
    val ran: Boolean,
    val skipReason: String? = null,
    val days: List<HealthDailySummary> = emptyList(),
    val imported: Int = 0,
    val dupes: Int = 0,
    val pushedToStrava: Int = 0,
    /** Runs with no route whose route read needs location consent. */
    val routeConsentQueue: List<HealthWorkout> = emptyList(),
    /** Daily upload result (ok, message); null when the run was skipped. */
    val dailyStatus: Pair<Boolean, String>? = null,
  )
}
