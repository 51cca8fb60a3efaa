/*
 * Runs the app's recording flow end to end. setUp creates and signs in a user with a run scheduled
 * every day, then launches MainActivity. runRoute feeds a GPX file to GpxLocationProvider through
 * a system property, goes from the Plan tab's Start through the tracker to the finish screen, and
 * waits for the recorded points. Robolectric does not start services, so click hands each started
 * service intent to RunTrackingService via deliverToService. waitFor idles the main looper so
 * posted location fixes arrive, and results are checked on screen and through the activities API.
 */
package com.ellavio.aisri.ui.screens

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.RunTrackingState
import com.ellavio.aisri.service.RunTrackingService
import com.ellavio.aisri.stubs.BackendServer
import com.ellavio.aisri.stubs.GpxLocationProvider
import org.json.JSONArray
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
import org.robolectric.android.controller.ServiceController

/** Recording a run (start, track, finish, save) and GPS segments, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RunTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set in setUp for each test; the API assertions read this user's activities with it.
     */
    private lateinit var token: String
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Holds the live service controller between deliveries; null before the first start and after
     * the service stops itself.
     */
    private var service: ServiceController<RunTrackingService>? = null

    @Before
    fun setUp() {
        // Called for its effect before any user is created; a later call after backendOutOfReach
        // is followed by a save that succeeds.
        TestSupport.backend()
        val email = TestSupport.newEmail()
        token = TestSupport.newUser(email)
        BackendServer.setConnected(email, "strava")   // runs are pushed to the connected Strava
        TestSupport.signIn(token)
        // Granted up front, so no permission request stands between the Start button and the
        // tracking service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // A run every day, so the Plan tab's Today card offers "Start".
        val s = JSONObject()
        // Each weekday gets one morning run and an empty evening, with rest and long run off.
        listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach {
            s.put(it, JSONObject().put("rest", false).put("long_run", false)
                .put("am", JSONArray().put(JSONObject().put("type", "run"))).put("pm", JSONArray()))
        }
        TestSupport.call("POST", "/profile/schedule", JSONObject().put("schedule", s), token)
        ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun tearDown() {
        // Destroys any service still alive and clears the GPX property, so the next test starts
        // without a route.
        service?.destroy()
        System.clearProperty(GpxLocationProvider.PROP)
    }

    /** Robolectric only records the intents the app starts; hand them to the service as the system would. */
    private fun deliverToService() {
        // Drains the recorded start intents in order. The first builds and creates the service
        // with its intent, and later ones go to that same instance.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val c = service ?: Robolectric.buildService(RunTrackingService::class.java, intent).create().also { service = it }
            // Every delivery passes flags 0 and start id 1.
            c.get().onStartCommand(intent, 0, 1)
            // A service that stopped itself is destroyed and forgotten, so the next intent builds
            // a fresh one.
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); service = null }
        }
    }

    /** Waits, letting the main looper run what was posted to it meanwhile (the GPS fixes). */
    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String, last: Boolean = false) {
        waitText(text)
        val all = rule.onAllNodesWithText(text)
        // With last true the final match is taken, for labels that occur more than once. Idling
        // and delivering afterwards makes any start command the click sent reach the service
        // before the next step.
        all[if (last) all.fetchSemanticsNodes().size - 1 else 0].also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        deliverToService()
    }

    private fun tab(label: String) {
        // Matching only selectable nodes picks the navigation item, not other nodes showing the
        // same text.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(label) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(label) and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** From the Plan tab's Start to the tracker, over the route of [gpx], waiting until all its 8 fixes are in. */
    private fun runRoute(gpx: String, whileRunning: () -> Unit = {}) {
        // The GPX resource path goes into the system property GpxLocationProvider reads; the !!
        // fails the test at once if the file is missing.
        System.setProperty(GpxLocationProvider.PROP, javaClass.getResource("/gpx/$gpx")!!.path)
        tab("Plan")
        // The first Start is the Today card's. The second, once GPS is ready, begins recording on
        // the tracker.
        click("Start")
        waitText("GPS ready")
        click("Start")
        waitText("GPS locked")
        whileRunning()
        // Allows 30 seconds for the whole route; exactly 8 recorded points means every fix in the
        // file was taken.
        waitFor(30_000) { RunTrackingState.recPoints.size == 8 }
        click("Finish")
        // The finish screen reports the point count, so all 8 fixes reached the save step.
        waitText("8 GPS points")
    }

    private fun switch(i: Int) { rule.onAllNodes(isToggleable())[i].also { runCatching { it.performScrollTo() } }.performClick() }

    @Test
    fun recordedRunIsTrackedPausedSavedWithItsPointsAndPushedToStrava() {
        tab("Plan")
        click("Start")
        waitText("Waiting for GPS")                                  // no fix yet: Start waits
        rule.onNodeWithText("Start").assertIsNotEnabled()
        // Back leaves the tracker, so runRoute can start again from the Plan tab, this time with a
        // route set.
        rule.onNodeWithContentDescription("Back").performClick()
        runRoute("river-run.gpx") {
            waitText(" /km")                                       // pace shows once there is distance
            click("Pause")
            waitText("Paused")
            // Captured while paused; after 1.5 s of real time and an idle, the value must not have
            // moved.
            val frozen = RunTrackingState.elapsed
            Thread.sleep(1500); rule.waitForIdle()
            assertEquals(frozen, RunTrackingState.elapsed)         // a paused run's clock stands still
            click("Resume")
            waitText("Recording")
        }
        click("Hard")
        rule.onNodeWithText("Hard").assertIsSelected()
        switch(0)                                                   // Send to Strava
        click("Save run")
        tab("You")
        click("Activities", last = true)        // the menu row, below the "Activities" count
        waitText("ELLAVIO Run")
        // Exactly one activity must exist: the run just saved.
        val list = JSONObject(TestSupport.call("GET", "/profile/activities", token = token).second).getJSONArray("activities")
        assertEquals(1, list.length())
        val run = JSONObject(TestSupport.call("GET", "/profile/activities/${list.getJSONObject(0).getLong("id")}", token = token).second)
        assertTrue(run.getDouble("distance_km") > 0)
        // A non-empty polyline shows the recorded points were stored as the run's route.
        assertTrue(run.getJSONObject("map").getString("summary_polyline").isNotEmpty())
        assertTrue(run.getBoolean("strava_push_requested"))
    }

    @Test
    fun runWhoseSaveFailsIsKeptForAnotherTry() {
        runRoute("river-run.gpx")
        TestSupport.backendOutOfReach()
        click("Save run")
        // Waiting for "Saving…" to disappear makes sure the failed attempt has finished before the
        // test checks that the run is still offered.
        waitFor { rule.onAllNodesWithText("Saving…").fetchSemanticsNodes().isEmpty() }
        waitText("8 GPS points")                                    // still on the save screen, the run kept
        TestSupport.backend()
        click("Save run")
        // Polls the API until the retried save is stored as the only activity.
        waitFor { JSONObject(TestSupport.call("GET", "/profile/activities", token = token).second).getJSONArray("activities").length() == 1 }
    }

    @Test
    fun routeSavedAsSegmentRecordsANewBestOnAFasterRun() {
        runRoute("river-run.gpx")
        switch(1)                                                   // Save as segment
        // Replacing the text clears any prefilled name before the new one is typed.
        rule.onAllNodesWithText("Segment name")[0].performTextReplacement("River mile")
        click("Save run")
        waitText("Segment \"River mile\" saved")
        // The same route from a faster file, so its time on the saved segment beats the first
        // run's.
        runRoute("river-run-fast.gpx")
        click("Save run")
        waitText("New best on River mile")
    }
}
