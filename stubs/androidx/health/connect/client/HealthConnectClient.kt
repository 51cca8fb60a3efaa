/*
 * STAND-IN, not the library: Health Connect's client entry point as the app's HealthConnectManager
 * calls it, for runs under Robolectric where Health Connect itself is absent (no "healthconnect"
 * system service on API 34+, no provider app to bind to below it). Built only with the tests
 * (stubs/), it takes the place of the library's interface of the same name on the test class path,
 * so the app's own code stays as on a phone. getSdkStatus answers as the library does on a device
 * that needs the provider app: available when the provider package is installed, else "provider
 * update required"; getOrCreate hands out the client of com.ellavio.aisri.stubs.HealthConnectProvider,
 * which answers reads and totals from the records put into it, tells which features it has, and inserts and
 * deletes records there.
 */
package androidx.health.connect.client

import android.content.Context
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import com.ellavio.aisri.stubs.HealthConnectProvider
import kotlin.reflect.KClass

interface HealthConnectClient {
    val permissionController: PermissionController

    val features: HealthConnectFeatures

    suspend fun insertRecords(records: List<Record>): InsertRecordsResponse

    suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>)

    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T>

    suspend fun aggregate(request: AggregateRequest): AggregationResult

    companion object {
        const val DEFAULT_PROVIDER_PACKAGE_NAME = "com.google.android.apps.healthdata"
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3

        @JvmOverloads
        @JvmStatic
        fun getSdkStatus(context: Context, providerPackageName: String = DEFAULT_PROVIDER_PACKAGE_NAME): Int =
            if (HealthConnectProvider.isInstalled(context, providerPackageName)) SDK_AVAILABLE
            else SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED

        @JvmOverloads
        @JvmStatic
        fun getOrCreate(context: Context, providerPackageName: String = DEFAULT_PROVIDER_PACKAGE_NAME): HealthConnectClient {
            check(getSdkStatus(context, providerPackageName) == SDK_AVAILABLE) { "Service not available" }
            return HealthConnectProvider.client
        }
    }
}
