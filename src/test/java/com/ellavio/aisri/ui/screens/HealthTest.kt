/*
 * Covers Health Connect import, the install prompt when Health Connect is absent, the background
 * sync worker, push messages and the update banner, under Robolectric. Each test starts the
 * backend and resets HealthConnectProvider; @After removes any releases added to BackendServer.
 * healthConnectWithARun fills the provider with one run and its metrics, and serverActivities
 * reads back what reached the server. The push tests build EllavioMessagingService with
 * Robolectric and call it directly. The update test first frees a lock AppUpdate can keep held
 * across tests in one JVM.
 */
package com.ellavio.aisri.ui.screens

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.AppUpdate
import com.ellavio.aisri.data.HealthConnectManager
import com.ellavio.aisri.data.HealthSyncWorker
import com.ellavio.aisri.push.EllavioMessagingService
import com.ellavio.aisri.stubs.BackendServer
import com.ellavio.aisri.stubs.HealthConnectProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Health Connect import and its install page, background sync, push, app update. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HealthTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use fetches the application context again.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun backend() {
        TestSupport.backend()
        // Provider state is cleared before every test so records and grants from an earlier test
        // do not carry over.
        HealthConnectProvider.reset()
    }

    @After
    fun noRelease() = BackendServer.clearReleases()

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text]; on a timeout prints what the screen shows. */
    private fun waitFor(text: String) = try {
        rule.waitUntil(10_000) { shows(text) }
    } catch (e: Throwable) {
        println("Waited for \"$text\" on:\n" + rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    private fun tap(text: String, substring: Boolean = true) {
        waitFor(text)
        // Unlike the other files' helpers, this looks up a single node; onNodeWithText fails if
        // several match.
        rule.onNodeWithText(text, substring = substring).apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Health Connect holds yesterday's 5 km run (distance, heart rate) and that day's steps. */
    private fun healthConnectWithARun() {
        HealthConnectProvider.install(ctx)
        // A day ago and truncated to whole minutes, so the run falls on yesterday.
        val start = Instant.now().minus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES)
        val end = start.plus(30, ChronoUnit.MINUTES)
        // Four records share one 30-minute window: the session, 5000 m of distance, heart-rate
        // samples at 5 and 25 minutes (300 s and 1500 s), and 5400 steps.
        HealthConnectProvider.records += listOf(
            ExerciseSessionRecord(start, null, end, null, Metadata.manualEntry(),
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, "Morning run",
                exerciseRouteResult = ExerciseRouteResult.NoData()),
            DistanceRecord(start, null, end, null, Length.meters(5000.0), Metadata.manualEntry()),
            HeartRateRecord(start, null, end, null,
                listOf(HeartRateRecord.Sample(start.plusSeconds(300), 140), HeartRateRecord.Sample(start.plusSeconds(1500), 160)),
                Metadata.manualEntry()),
            StepsRecord(start, null, end, null, 5400, Metadata.manualEntry()),
        )
    }

    /** The account's activities on the server, as the app's list reads them. */
    private fun serverActivities(token: String) =
        JSONObject(TestSupport.call("GET", "/profile/activities?limit=10", token = token).second).getJSONArray("activities")

    /** Home → Connected apps → the Health Connect card. */
    private fun openHealthImport(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // Each tap waits for its text first, since the screens load asynchronously.
        tap("Connected apps")
        tap("Tap to import runs from Samsung Health")
        waitFor("Connect data sources")
    }

    @Test
    fun importFromHealthConnectUploadsWorkoutsAndDailyTotals() {
        healthConnectWithARun()
        val token = TestSupport.newUser()
        TestSupport.signIn(token)
        val scenario = openHealthImport()
        tap("Grant access")
        // The permission request started by Grant access is answered through
        // HealthConnectProvider.allowRequested before Sync now is tapped.
        scenario.onActivity { HealthConnectProvider.allowRequested(it) }
        tap("Sync now")
        waitFor("Imported 1 workout")
        // All records fall on one day, so one day of totals is sent.
        waitFor("Daily health sent: 1 day(s)")
        waitFor("Last synced")
        val run = serverActivities(token).getJSONObject(0)
        assertEquals("Morning run", run.getString("name"))
        // The 5000 m distance reads back as 5.0 km.
        assertEquals(5.0, run.getDouble("distance_km"), 0.01)
        val metrics = JSONObject(TestSupport.call("GET", "/profile/home/metrics", token = token).second)
        // The metrics list Health Connect as a data source once its data arrived.
        assertTrue(metrics.getJSONObject("sources").getBoolean("health_connect"))
    }

    @Test
    fun withoutHealthConnectTheInstallPageIsOffered() {
        // HealthConnectProvider.install is not called here, so the card offers the install page
        // instead.
        TestSupport.signIn(TestSupport.newUser())
        val scenario = openHealthImport()
        waitFor("Requires the Health Connect app")
        tap("Install Health Connect")
        rule.waitForIdle()
        scenario.onActivity {
            // The shadow records the intent the tap started instead of opening it.
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("com.android.vending", opened.`package`)
            assertTrue(opened.dataString!!.startsWith("market://details?id=com.google.android.apps.healthdata"))
        }
    }

    @Test
    fun backgroundSyncRunsThroughWorkManagerWhenDue() {
        // The test WorkManager has to exist before the app schedules its work, so it is set up
        // before launch.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        healthConnectWithARun()
        val token = TestSupport.newUser()
        TestSupport.signIn(token)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        // Access (with background reads) is given after the app's own on-open sync has passed.
        HealthConnectProvider.granted += HealthConnectManager.requestPermissions
        // single() fails unless exactly one work item is registered under this unique name.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("ellavio_health_connect_sync").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(HealthSyncWorker::class.java.name in work.tags)
        // Nothing is uploaded yet: the sync at app start ran without access and the worker has not
        // run.
        assertEquals(0, serverActivities(token).length())
        // Online and battery not low: WorkManager runs the worker.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)
        // A longer wait than elsewhere, since the worker reads Health Connect and then uploads.
        rule.waitUntil(15_000) { serverActivities(token).length() == 1 }
        assertEquals("Morning run", serverActivities(token).getJSONObject(0).getString("name"))
    }

    @Test
    fun aPushMessageShowsItsNotificationAndTappingItOpensTheApp() {
        TestSupport.signIn(TestSupport.newUser())
        // The notification permission is granted so the service is able to post.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(EllavioMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("ellavio@push").setMessageId("m-1")
            .addData("title", "Coach Kura").addData("body", "Tempo run moved to Thursday").build())
        // single() requires exactly one notification to have been posted.
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Coach Kura", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tempo run moved to Thursday", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Firing the content intent records the activity it starts on the application's shadow.
        shown.contentIntent.send()
        val opened = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The recorded intent is launched to check it opens the app's home screen.
        ActivityScenario.launch<MainActivity>(opened)
        waitFor("Connected apps")
    }

    @Test
    fun aNewPushTokenIsRegisteredForTheSignedInAccount() {
        val email = TestSupport.newEmail()
        TestSupport.signIn(TestSupport.newUser(email))
        Robolectric.buildService(EllavioMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        // Registration runs in the background, so the test polls the tokens BackendServer recorded
        // for this email.
        rule.waitUntil(10_000) { "fcm-token-1" in BackendServer.deviceTokens(email) }
    }

    /**
     * Robolectric drops the main-thread work a finished test left queued, so an earlier test's Home may
     * have left AppUpdate's check lock held in this JVM; a newly started app process has it free.
     */
    private fun freeUpdateCheck() {
        // Reads AppUpdate's private checking field by reflection as a Mutex.
        val lock = AppUpdate::class.java.getDeclaredField("checking").apply { isAccessible = true }.get(AppUpdate) as Mutex
        // Unlocking a Mutex that is not locked throws, hence the check.
        if (lock.isLocked) lock.unlock()
    }

    @Test
    fun aNewerReleaseShowsTheUpdateBannerWithItsNotesAndLink() {
        // The release is removed again by the @After hook.
        BackendServer.addRelease(20, "1.0.18", "https://example.test/ellavio-1.0.18.apk",
            notesEn = listOf("Health Connect imports run faster"))
        TestSupport.signIn(TestSupport.newUser())
        // Freed before launch so the update check run at app start can proceed.
        freeUpdateCheck()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("New version v1.0.18 is ready.")
        waitFor("Installed v1.0.17 → New v1.0.18")
        // Exact match, so only the node reading "Update" alone is tapped, not texts that contain
        // the word.
        tap("Update", substring = false)
        scenario.onActivity {
            val opened = shadowOf(it.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The button opens the release's link as a VIEW intent.
            assertEquals("https://example.test/ellavio-1.0.18.apk", opened.dataString)
        }
        // The notifications list carries the same release and its notes.
        rule.onNodeWithContentDescription("Notifications", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Update available — ELLAVIO v1.0.18")
        waitFor("• Health Connect imports run faster")
    }
}
