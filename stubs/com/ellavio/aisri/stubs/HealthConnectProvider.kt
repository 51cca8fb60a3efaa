/*
 * STAND-IN for Health Connect's provider (the on-device store the app reads workouts, steps, heart
 * rate, sleep, … from), which is absent here. Tests and the Robolectric run put records and the
 * user's grants into it; the stand-in client (stubs/androidx/health/connect/client/
 * HealthConnectClient.kt) answers the app's reads from them: records of the asked type whose time
 * falls in the asked range, oldest first, in one page; totals (steps, active calories, distance) sum
 * those records' values (the provider's merging of overlapping records from several apps is not
 * modelled). Records the app inserts join them (one with
 * the client record id of a held record of its type replaces it) under a new id, and deletes by ids
 * or client record ids take them out. "Installed" means the provider's package is
 * known to the PackageManager (install() adds it through Robolectric's ShadowPackageManager); the
 * user's "Allow" on the permission screen is allowRequested().
 */
package com.ellavio.aisri.stubs

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.reflect.KClass
import org.robolectric.Shadows

object HealthConnectProvider {
    /** The records the provider holds (input). */
    val records = CopyOnWriteArrayList<Record>()

    /** The permissions the user granted this app in Health Connect. */
    val granted = CopyOnWriteArraySet<String>()

    /** The features the provider has (HealthConnectFeatures.FEATURE_*): a current provider's. */
    val features = CopyOnWriteArraySet(with(HealthConnectFeatures) {
        listOf(FEATURE_READ_HEALTH_DATA_IN_BACKGROUND, FEATURE_SKIN_TEMPERATURE, FEATURE_PLANNED_EXERCISE, FEATURE_READ_HEALTH_DATA_HISTORY) })

    /** The ids given to the records the app inserted; others keep their metadata's. */
    private val ids = Collections.synchronizedMap(IdentityHashMap<Record, String>())

    /** Puts the provider's package on the device. */
    fun install(context: Context) {
        Shadows.shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = HealthConnectClient.DEFAULT_PROVIDER_PACKAGE_NAME })
    }

    /**
     * The permission screen (on API 34+ the system's, which Health Connect's grants live in): the user
     * allows everything [activity] asked for in its last request, and the answer goes back to it.
     */
    fun allowRequested(activity: Activity) {
        val request = Shadows.shadowOf(activity).lastRequestedPermission
        granted += request.requestedPermissions
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Empties the store and the grants (the package stays as it is). */
    fun reset() {
        records.clear()
        granted.clear()
        ids.clear()
    }

    fun isInstalled(context: Context, pkg: String): Boolean =
        try {
            context.packageManager.getPackageInfo(pkg, 0); true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    val client: HealthConnectClient = object : HealthConnectClient {
        override val permissionController = object : PermissionController {
            override suspend fun getGrantedPermissions(): Set<String> = granted.toSet()
            override suspend fun revokeAllPermissions() = granted.clear()
        }

        override val features = object : HealthConnectFeatures {
            override fun getFeatureStatus(feature: Int): Int = if (feature in HealthConnectProvider.features)
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
        }

        override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = InsertRecordsResponse(records.map { r ->
            r.metadata.clientRecordId?.let { c -> HealthConnectProvider.records.removeIf { it.javaClass == r.javaClass && it.metadata.clientRecordId == c } }
            HealthConnectProvider.records += r
            UUID.randomUUID().toString().also { ids[r] = it }
        })

        override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) {
            records.removeIf { recordType.isInstance(it) && ((ids[it] ?: it.metadata.id) in recordIdsList || it.metadata.clientRecordId in clientRecordIdsList) }
        }

        override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
            val from = request.timeRangeFilter.startTime ?: Instant.MIN
            val to = request.timeRangeFilter.endTime ?: Instant.MAX
            @Suppress("UNCHECKED_CAST")
            val hits = records.filter { request.recordType.isInstance(it) && inRange(it, from, to) }
                .sortedBy { start(it) } as List<T>
            return ReadRecordsResponse(hits, null)
        }

        override suspend fun aggregate(request: AggregateRequest): AggregationResult {
            // The request keeps its metrics and range internal to the library.
            fun field(name: String) = AggregateRequest::class.java.getDeclaredField(name).apply { isAccessible = true }.get(request)
            val range = field("timeRangeFilter") as TimeRangeFilter
            val from = range.startTime ?: Instant.MIN
            val to = range.endTime ?: Instant.MAX
            val inRange = records.filter { inRange(it, from, to) }
            val longs = mutableMapOf<String, Long>()
            val doubles = mutableMapOf<String, Double>()
            for (metric in (field("metrics") as Set<*>).map { it as AggregateMetric<*> }) when (metric) {
                StepsRecord.COUNT_TOTAL -> longs[metric.metricKey] = inRange.filterIsInstance<StepsRecord>().sumOf { it.count }
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL -> doubles[metric.metricKey] =
                    inRange.filterIsInstance<ActiveCaloriesBurnedRecord>().sumOf { it.energy.inKilocalories }
                DistanceRecord.DISTANCE_TOTAL -> doubles[metric.metricKey] = inRange.filterIsInstance<DistanceRecord>().sumOf { it.distance.inMeters }
                else -> error("Not a total this stand-in keeps: $metric")
            }
            return AggregationResult(longs, doubles, emptySet())
        }
    }

    private fun start(r: Record): Instant = when (r) {
        is IntervalRecord -> r.startTime
        is InstantaneousRecord -> r.time
        else -> Instant.EPOCH
    }

    private fun inRange(r: Record, from: Instant, to: Instant): Boolean = when (r) {
        is IntervalRecord -> r.startTime < to && r.endTime > from
        is InstantaneousRecord -> r.time >= from && r.time < to
        else -> false
    }
}
