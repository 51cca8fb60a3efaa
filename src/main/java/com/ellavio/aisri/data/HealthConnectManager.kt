/*
 * Reads fitness and sleep data from Android Health Connect and turns it into workouts, daily
 * summaries and per-day morning values, then drives their upload to the app's backend. Callers use
 * the permission sets, the availability check and the Activity Result contracts to get consent
 * before any read. sync reads recent exercise sessions through readRecentWorkouts, filters them
 * and imports them, while syncDaily hands readWeeklySummary output to HealthDailyUploader.
 * readWeeklySummary pulls sleep, resting heart rate and HRV through readMorningValues, which pages
 * records with readAll. Each method gets its client from client(), and most read failures turn
 * into empty, null or zero values instead of exceptions.
 */
package com.ellavio.aisri.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.contracts.ExerciseRouteRequestContract
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.ellavio.aisri.data.api.ApiClient
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Provider-neutral, read-only wrapper over Android Health Connect.
 */
object HealthConnectManager {

    /**
     * Package id of the Health Connect provider app, placed in the Play Store link that
     * installIntent builds.
     */
    private const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"

    /**
     * Base read set covering steps, heart rate, sessions, active calories and distance.
     * hasAllPermissions checks only this set, so the morning and background permissions are
     * optional for it.
     */
    val permissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
    )

    /** Read permissions for the morning check signals. */
    val morningPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
    )

    /**
     * Full consent set: the base set, the morning health signals, and
     * background read.
     */
    val requestPermissions: Set<String> =
        permissions + morningPermissions + backgroundPermission

    /**
     * A computed getter with no backing field, so requestPermissions above can read it during
     * object initialization even though it is declared later.
     */
    val backgroundPermission: String
        get() = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    /**
     * Activity Result contract for requesting a persisted exercise route.
     */
    fun routeRequestContract(): ExerciseRouteRequestContract =
        ExerciseRouteRequestContract()

    /**
     * SDK_AVAILABLE maps to AVAILABLE. A provider that needs an update counts as NOT_INSTALLED,
     * which lets the UI offer installIntent. Every other status, including plain unavailability,
     * maps to UNSUPPORTED.
     */
    fun availability(context: Context): HealthConnectAvailability =
        when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> HealthConnectAvailability.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                HealthConnectAvailability.NOT_INSTALLED
            else -> HealthConnectAvailability.UNSUPPORTED
        }

    /** Play Store intent to install / update the Health Connect provider app. */
    fun installIntent(): Intent = Intent(Intent.ACTION_VIEW).apply {
        // The intent is limited to the Play Store app, and the market URI carries PROVIDER_PACKAGE
        // as the id to open.
        setPackage("com.android.vending")
        data = Uri.parse("market://details?id=$PROVIDER_PACKAGE&url=healthconnect%3A%2F%2Fonboarding")
    }

    /** Opens the Play Store page of the Health Connect provider app ([installIntent]). */
    fun openInstallPage(context: Context) = context.startActivity(installIntent())

    /** What [sync] did: workouts newly imported, and runs whose route map still needs consent. */
    data class SyncResult(val workouts: Int, val routeCandidates: List<HealthWorkout>)

    /**
     * Imports the last [HealthSync.DAYS_WORKOUTS] days of workouts by [HealthSync.run]'s rules (runs
     * of 100 m or more and strength sessions; a failed import is skipped) and sends new ones to
     * Strava when that setting is on. The daily totals go separately, through [syncDaily].
     */
    suspend fun sync(context: Context): SyncResult {
        // Without a session token nothing is read from Health Connect, and the result reports zero
        // imports and no route candidates.
        val token = Session.token ?: return SyncResult(0, emptyList())
        // && binds tighter than ||, so strength sessions pass at any distance and runs need at
        // least 100 m. Both must also last at least 1000 ms, so a 50 m run or a zero-length
        // session is dropped.
        val runs = readRecentWorkouts(context, HealthSync.DAYS_WORKOUTS).filter { w ->
            val type = workoutTypeFor(w.exerciseType)
            (type == "strength" || type == "run" && w.distanceM >= 100.0) && w.endEpochMs - w.startEpochMs >= 1000
        }
        // Counts only workouts the backend accepted as new, not every attempted import.
        var imported = 0
        for (w in runs) {
            // Duration is sent in whole seconds, for example 1,799,500 ms becomes 1799 s. The !!
            // cannot fail here because the filter kept only run and strength types. A thrown
            // import error or a null result skips this workout without stopping the loop.
            val (id, duplicate) = runCatching {
                ApiClient.importHealthWorkout(token, w.title, w.distanceM, ((w.endEpochMs - w.startEpochMs) / 1000).toInt(),
                    Instant.ofEpochMilli(w.startEpochMs).toString(), workoutTypeFor(w.exerciseType)!!, w.avgHr, w.maxHr, w.route)
            }.getOrNull() ?: continue
            // Duplicates are neither counted nor pushed to Strava.
            if (duplicate) continue
            // The Strava push happens only when the backend returned an id and the user setting is
            // on. A failed push is swallowed and does not undo the count.
            imported++
            if (id != null && HealthSync.sendToStrava(context)) runCatching { ApiClient.pushToStrava(token, id) }
        }
        // Marks the sync time once the loop ends, even when every import failed or was a
        // duplicate.
        HealthSync.markSynced(context)
        // Candidates come from all filtered runs, including duplicates and failed imports. Each
        // needs an empty route, a ConsentRequired route result and a record id, which the route
        // request contract needs later.
        return SyncResult(imported, runs.filter {
            workoutTypeFor(it.exerciseType) == "run" && it.route.isEmpty() && it.routeConsentNeeded && it.recordId != null
        })
    }

    /** Uploads the trailing [HealthSync.DAYS_DAILY] days of daily totals; (ok, message). */
    suspend fun syncDaily(context: Context): Pair<Boolean, String> {
        // Returns the failure message without reading any data when no one is logged in.
        val token = Session.token ?: return false to "Log in to sync"
        // The uploader's (ok, message) pair is returned unchanged.
        return HealthDailyUploader.uploadNow(token, readWeeklySummary(context, HealthSync.DAYS_DAILY))
    }

    /**
     * Input is the permission set to request, and the output is the set the user granted.
     */
    fun permissionRequestContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    /**
     * Called anew by each reader; getOrCreate is the library's factory for the client.
     */
    private fun client(context: Context) = HealthConnectClient.getOrCreate(context)

    /**
     * Unlike grantedPermissions, a failing permission query here throws to the caller.
     */
    suspend fun hasAllPermissions(context: Context): Boolean {
        val granted = client(context).permissionController.getGrantedPermissions()
        return granted.containsAll(permissions)
    }

    /**
     * Any Throwable gives an empty set, so readMorningValues then treats every type as not granted
     * and returns days with no data.
     */
    suspend fun grantedPermissions(context: Context): Set<String> {
        return try {
            client(context).permissionController.getGrantedPermissions()
        } catch (_: Throwable) {
            emptySet()
        }
    }

    /**
     * Collects every page of one record type for the range by following pageToken.
     */
    private suspend fun <T : Record> readAll(
        hc: HealthConnectClient,
        type: kotlin.reflect.KClass<T>,
        range: TimeRangeFilter,
    ): List<T> {
        val out = mutableListOf<T>()
        var token: String? = null
        do {
            // The first request carries a null token and starts from the first page.
            val resp = hc.readRecords(ReadRecordsRequest(type, range, pageToken = token))
            out.addAll(resp.records)
            token = resp.pageToken
        } while (token != null && out.size < 20_000)
        return out
    }

    /**
     * Maps a Health Connect sleep stage to the app's stage kinds. Awake, out-of-bed and
     * awake-in-bed all count as AWAKE, and any stage not listed counts as ASLEEP_OTHER.
     */
    private fun stageKind(type: Int): SleepStageKind = when (type) {
        SleepSessionRecord.STAGE_TYPE_DEEP -> SleepStageKind.DEEP
        SleepSessionRecord.STAGE_TYPE_REM -> SleepStageKind.REM
        SleepSessionRecord.STAGE_TYPE_LIGHT -> SleepStageKind.LIGHT
        SleepSessionRecord.STAGE_TYPE_AWAKE,
        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
        SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> SleepStageKind.AWAKE
        else -> SleepStageKind.ASLEEP_OTHER
    }

    /**
     * Reads raw values for the date range from Health Connect and derives
     * each day's [MorningValues] through [MorningCheck].
     *
     * Missing read permission for a type, or a failing read, yields no data
     * for that type. The read range is padded one day on each side.
     */
    suspend fun readMorningValues(
        context: Context,
        from: java.time.LocalDate,
        to: java.time.LocalDate,
        zone: ZoneId,
    ): Map<java.time.LocalDate, MorningValues> {
        val hc = client(context)
        val granted = grantedPermissions(context)
        // The range starts at midnight the day before from and ends at midnight after to. With
        // from equal to to, it spans 48 hours, so a sleep that began the previous evening is
        // included.
        val range = TimeRangeFilter.between(
            from.minusDays(1).atStartOfDay(zone).toInstant(),
            to.plusDays(1).atStartOfDay(zone).toInstant(),
        )

        // The permission is checked first, so an ungranted type is never read and gives an empty
        // list.
        val sleep = if (!hasReadPermission(granted, SleepSessionRecord::class)) {
            emptyList()
        } else try {
            // Each type is read in its own try, so one failing type does not blank the others.
            readAll(hc, SleepSessionRecord::class, range).map { s ->
                SleepSpan(
                    start = s.startTime,
                    end = s.endTime,
                    stages = s.stages.map {
                        SleepStageSpan(it.startTime, it.endTime, stageKind(it.stage))
                    },
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }

        val rhr = if (!hasReadPermission(granted, RestingHeartRateRecord::class)) {
            emptyList()
        } else try {
            readAll(hc, RestingHeartRateRecord::class, range).map {
                RhrSample(it.time, it.beatsPerMinute)
            }
        } catch (_: Throwable) {
            emptyList()
        }

        val hrv = if (!hasReadPermission(granted, HeartRateVariabilityRmssdRecord::class)) {
            emptyList()
        } else try {
            readAll(hc, HeartRateVariabilityRmssdRecord::class, range).map {
                HrvSample(it.time, it.heartRateVariabilityMillis)
            }
        } catch (_: Throwable) {
            emptyList()
        }

        // A linked map keeps the days in ascending order from from to to. If from is after to, the
        // loop never runs and the map is empty.
        val out = linkedMapOf<java.time.LocalDate, MorningValues>()
        var day = from
        while (!day.isAfter(to)) {
            // Every day gets the full padded sample lists, and MorningCheck.forDay picks what
            // belongs to that day in the zone.
            out[day] = MorningCheck.forDay(day, zone, sleep, rhr, hrv)
            day = day.plusDays(1)
        }
        return out
    }

    /**
     * Compares the permission string for the record class against the granted strings.
     */
    private fun hasReadPermission(
        granted: Set<String>,
        kc: kotlin.reflect.KClass<out Record>,
    ): Boolean = granted.contains(HealthPermission.getReadPermission(kc))

    /** Aggregate the trailing [days] days into daily summaries, oldest first. */
    suspend fun readWeeklySummary(context: Context, days: Int = 7): List<HealthDailySummary> {
        val hc = client(context)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)

        // Morning-check values for the whole range in one read; a failure
        // blanks the morning fields rather than the summary.
        val mornings = runCatching {
            // For days = 7 this reads today minus 6 through today in one call, and any exception
            // leaves an empty map.
            readMorningValues(context, today.minusDays((days - 1).toLong()), today, zone)
        }.getOrDefault(emptyMap())

        // Offsets run from days - 1 down to 0, so the list is oldest first. Zero or negative days
        // give an empty list.
        return (days - 1 downTo 0).map { offset ->
            val day = today.minusDays(offset.toLong())
            val range = TimeRangeFilter.between(
                day.atStartOfDay(zone).toInstant(),
                day.plusDays(1).atStartOfDay(zone).toInstant(),
            )

            // A missing aggregate and a failed read both give 0, so a day with no steps and an
            // unreadable day look the same.
            val steps = runCatching {
                hc.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), range))[StepsRecord.COUNT_TOTAL]
                    ?: 0L
            }.getOrDefault(0L)

            val kcal = runCatching {
                hc.aggregate(AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), range))[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]
                    ?.inKilocalories ?: 0.0
            }.getOrDefault(0.0)

            // Averages the samples of the returned heart-rate records and truncates, so 60 and 61
            // bpm give 60. It is null when there are no samples or the read fails.
            val avgHr = runCatching {
                val points = hc.readRecords(ReadRecordsRequest(HeartRateRecord::class, range))
                    .records.flatMap { it.samples }
                if (points.isEmpty()) null else points.map { it.beatsPerMinute }.average().toLong()
            }.getOrNull()

            val distance = runCatching {
                hc.aggregate(AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), range))[DistanceRecord.DISTANCE_TOTAL]
                    ?.inMeters ?: 0.0
            }.getOrDefault(0.0)

            // A day absent from mornings leaves all four morning fields null.
            val morning = mornings[day]
            HealthDailySummary(
                date = day,
                steps = steps,
                activeCaloriesKcal = kcal,
                avgHeartRate = avgHr,
                distanceM = distance,
                sleepMin = morning?.sleepMin,
                rhrTrue = morning?.rhrTrue,
                hrvRmssd = morning?.hrvRmssd,
                sleepStages = morning?.sleepStages,
            )
        }
    }

    /**
     * Exercise sessions from the last [days] days, with distance, heart rate
     * and a thinned route. Any failure of the session read yields an empty list.
     */
    suspend fun readRecentWorkouts(context: Context, days: Int = 14): List<HealthWorkout> {
        val hc = client(context)
        return runCatching {
            // The window is days × 24 hours back from now, not whole calendar days.
            val end = Instant.now()
            val range = TimeRangeFilter.between(end.minus(days.toLong(), ChronoUnit.DAYS), end)
            hc.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, range))
                .records
                .map { session ->
                    val sessionRange = TimeRangeFilter.between(session.startTime, session.endTime)

                    // Distance is the aggregate over the session's own interval, and 0.0 when
                    // absent or failing.
                    val distance = runCatching {
                        hc.aggregate(AggregateRequest(setOf(DistanceRecord.DISTANCE_TOTAL), sessionRange))[DistanceRecord.DISTANCE_TOTAL]
                            ?.inMeters ?: 0.0
                    }.getOrDefault(0.0)

                    // A failed heart-rate read leaves avgHr and maxHr null instead of dropping the
                    // session.
                    val hrPoints = runCatching {
                        hc.readRecords(ReadRecordsRequest(HeartRateRecord::class, sessionRange))
                            .records.flatMap { it.samples }
                    }.getOrDefault(emptyList())

                    // Persisted route; a failing read counts as no route.
                    val routeResult = runCatching { session.exerciseRouteResult }.getOrNull()
                    // NoData and ConsentRequired both give an empty route. Only ConsentRequired
                    // sets routeConsentNeeded.
                    val route = if (routeResult is ExerciseRouteResult.Data) {
                        routeResult.exerciseRoute.route
                            .map { it.latitude to it.longitude }
                    } else {
                        emptyList()
                    }.let { all ->
                        // Keep every step-th point so roughly 250 points remain at most.
                        val step = if (all.size > 250) all.size / 250 + 1 else 1
                        all.filterIndexed { i, _ -> i % step == 0 }
                    }

                    // Blank or missing titles fall back to exerciseTypeName. recordId is the
                    // session's metadata id, which sync requires for route candidates.
                    HealthWorkout(
                        startEpochMs = session.startTime.toEpochMilli(),
                        endEpochMs = session.endTime.toEpochMilli(),
                        exerciseType = session.exerciseType,
                        title = session.title?.takeIf { it.isNotBlank() }
                            ?: exerciseTypeName(session.exerciseType),
                        distanceM = distance,
                        avgHr = if (hrPoints.isEmpty()) null
                            else hrPoints.map { it.beatsPerMinute }.average().toLong(),
                        maxHr = hrPoints.maxOfOrNull { it.beatsPerMinute },
                        route = route,
                        recordId = session.metadata.id,
                        routeConsentNeeded =
                            routeResult is ExerciseRouteResult.ConsentRequired,
                    )
                }
        }.getOrDefault(emptyList())
    }

    /**
     * Map a Health Connect exercise type to an app workout type, or null for
     * any other type.
     */
    fun workoutTypeFor(type: Int): String? = when (type) {
        // Treadmill sessions also count as runs.
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "run"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength"
        else -> null
    }

    /**
     * Supplies display titles only and does not decide import. Types not listed become "Workout".
     */
    private fun exerciseTypeName(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "Running"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "Strength Training"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Walking"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "Cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "Swimming"
        else -> "Workout"
    }
}
