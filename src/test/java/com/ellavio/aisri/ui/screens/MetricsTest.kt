/*
 * Covers the Metrics tab and the screens reached from the You tab and the index card, launching
 * MainActivity under Robolectric after seeding runs, readiness, goals and segments. The helpers
 * tap through the semantics click action instead of a pointer, and back() goes through the
 * activity's back dispatcher, so launch must have stored the scenario first. Server-computed
 * values, such as the load ratio and the strength score, are fetched and compared with what the
 * screens show. One test takes the backend away mid-flow to reach the error path, then brings it
 * back to finish.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.navigation.NavHostController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.SegmentStore
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.AuthEvents
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate

/** Metrics tab, progress and metric detail, review, AISRI index and assessment, body scan, segments, leaderboard. */
@RunWith(RobolectricTestRunner::class)
class MetricsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set by launch. back() and the body-scan test use it, so launch must run before either.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun get(path: String, token: String) = JSONObject(TestSupport.call("GET", path, null, token).second)

    /** Runs every third day over the last four weeks, [km] each. */
    private fun runs(token: String, km: Double = 8.0) {
        // d runs 0, 3, …, 27, which gives ten runs. Each starts 2 h plus d days ago, so the newest
        // is today and the oldest 27 days back. The time is km × 330 s, i.e. 5:30 per km, so 8 km
        // takes 2640 s.
        for (d in 0L..27L step 3) TestSupport.call("POST", "/profile/activities/record", JSONObject().put("name", "Run $d")
            .put("distance_m", km * 1000).put("moving_time_s", (km * 330).toInt()).put("workout_type", "run")
            .put("start_time", Instant.now().minusSeconds(7200 + d * 86400).toString()), token)
    }

    private fun launch(token: String) {
        TestSupport.signIn(token)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitFor(text: String) = try {
        // Always matches by substring, and dumps the semantics tree on a timeout before
        // rethrowing.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("Waited for \"$text\" on:\n" + rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    /** Taps the tappable element that shows [text] by its click action (the run button may cover it). */
    private fun click(text: String, substring: Boolean = true) {
        waitFor(text)
        // Requiring hasClickAction skips plain labels that show the same text. onFirst takes the
        // first tappable match when several exist.
        val n = rule.onAllNodes(hasText(text, substring = substring) and hasClickAction()).onFirst()
        // performScrollTo throws when the node has no scrollable ancestor, so that failure is
        // ignored.
        runCatching { n.performScrollTo() }
        n.performSemanticsAction(SemanticsActions.OnClick)
        // Waits for recomposition so the next lookup sees the new screen.
        rule.waitForIdle()
    }

    private fun tab(label: String) {
        waitFor(label)
        // Matching Role.Tab picks the navigation tab rather than another node with the same label.
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Dispatches back on the activity, as a system back press would, then waits for the UI to
     * settle.
     */
    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    @Test
    fun metricsTabShowsVitalsLoadByRangeAcwrFormZonesAndATilesInfo() {
        val me = TestSupport.newUser()
        runs(me)
        // rhr 52, HRV 64 and 7.5 h of sleep. The Metrics tab shows the sleep as "7h 30m".
        TestSupport.call("POST", "/readiness", JSONObject().put("subjective_feel", 7).put("sleep_quality", 4)
            .put("rhr", 52).put("hrv_rmssd", 64).put("sleep_hours", 7.5), me)
        // A target of 2700 s is 45:00, which Zones shows as "Goal: 10k in 45:00".
        TestSupport.call("POST", "/profile/goals", JSONObject().put("race_type", "10k").put("target_time_seconds", 2700)
            .put("target_date", LocalDate.now().plusWeeks(10).toString()), me)
        // Adds an eleventh run carrying cadence. With the ten from runs(), Form reports 11 runs.
        uploadGpxWithCadence(me)
        launch(me)

        tab("Metrics")
        for (t in listOf("Resting Heart Rate", "52", "Heart Rate Variability", "7h 30m", "Readiness")) waitFor(t)
        click("Trends")
        waitFor("FITNESS"); waitFor("FRESHNESS")
        // Today minus 29 days is the first day of a 30-day window ending today.
        waitFor(LocalDate.now().minusDays(29).toString())          // a month, by default
        click("Week")
        // Today minus 6 days opens the 7-day window.
        waitFor(LocalDate.now().minusDays(6).toString())
        click("Risk")
        waitFor("INJURY RISK")
        val acwr = get("/profile/acwr", me).getDouble("load_value")
        // Formatted to two decimals, as the screen shows it. %.2f uses the default locale.
        waitFor("%.2f".format(acwr))
        click("Form")
        waitFor("From 11 runs in the last 90 days")
        waitFor("Cadence"); waitFor("172.0")
        // The first "More info" on the Form view opens the cadence explanation.
        rule.onAllNodesWithContentDescription("More info").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Steps per minute — your stride frequency")
        click("Got it")
        click("Zones")
        for (t in listOf("Goal: 10k in 45:00", "Z2 Easy", "Z4 Tempo")) waitFor(t)
    }

    /** A run file with cadence sent to the upload endpoint, as a watch export would arrive. */
    private fun uploadGpxWithCadence(token: String) {
        // Set 30 hours back, so the run falls well inside the 90-day window.
        val start = Instant.now().minusSeconds(30 * 3600L)
        val gpx = StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Watch run</name><type>running</type><trkseg>")
        // Writes 61 points, 25 s apart (25 minutes in all). Each point is 0.0008° of latitude
        // north of the last and carries cadence 172, which Form shows as 172.0.
        for (i in 0..60) gpx.append("<trkpt lat=\"${51.5 + i * 0.0008}\" lon=\"-0.12\"><time>${start.plusSeconds(i * 25L)}</time><extensions><cad>172</cad></extensions></trkpt>")
        // TestSupport.backend() supplies the base address the upload path is appended to.
        val c = URL(TestSupport.backend() + "/activities/upload-gpx-auth").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $token")
        // The body is built by hand as multipart with one file part. Its boundary markers must
        // match the boundary in this header.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0UND")
        c.outputStream.use {
            // The closing trkseg, trk and gpx tags are appended here, after the points.
            it.write("--B0UND\r\nContent-Disposition: form-data; name=\"file\"; filename=\"watch.gpx\"\r\n\r\n$gpx</trkseg></trk></gpx>\r\n--B0UND--\r\n".toByteArray())
        }
        // Reading responseCode sends the request, so a non-200 answer fails the test before
        // launch.
        assertEquals(200, c.responseCode)
    }

    @Test
    fun progressOpensAMetricsDetailAndTheReviewReadsTheLastThreeMonths() {
        val me = TestSupport.newUser()
        runs(me, km = 10.0)
        launch(me)

        tab("You")
        click("Progress")
        waitFor("THIS WEEK")
        click("Fitness")
        waitFor("42-day training engine")
        // Two back presses leave the metric detail and then Progress before the review is opened.
        back(); back()
        click("3-month review")
        waitFor("Milestones")
        waitFor("100 km")                            // ten runs of 10 km
        click("Volume progression")
        waitFor("6 months")                          // the metric's range chips
        waitFor("Volume")
    }

    @Test
    fun aisriIndexOpensTheAssessmentWhoseAnswersReachTheServer() {
        val me = TestSupport.newUser()
        launch(me)

        // Matched whole, so the tap goes to the node labelled exactly "AISRI" and not to longer
        // texts that contain it.
        click("AISRI", substring = false)
        // A new account has all six pillars still to assess.
        waitFor("Assess my pillars (6 to go)")
        assertTrue(rule.onAllNodesWithText("Status:", substring = true).fetchSemanticsNodes().isEmpty())   // not assessed: no status
        click("Assess my pillars")
        waitFor("Push-ups in 60 seconds")
        // The first text field on the form takes the push-up count.
        rule.onAllNodes(hasSetTextAction()).onFirst().performScrollTo().performTextInput("30")
        click("Save & continue →")
        waitFor("Single-leg stand, eyes OPEN — LEFT")
        // The later steps are saved with no input.
        click("Save & continue →"); waitFor("Sit-and-reach")
        click("Save & continue →"); waitFor("Deep squat depth")
        click("Parallel (thighs flat)")
        // The answers are sent while the backend is out of reach, so the form must report the
        // failure and stay open.
        TestSupport.backendOutOfReach()
        click("See my results →")
        waitFor("Couldn't send your answers — try again.")   // told, and kept on the form
        TestSupport.backend()
        click("See my results →")
        waitFor("Strength (")                        // back on the index, strength now assessed
        waitFor("Status: Strong")
        // Session holds the submitted answers as JSON, which must include the push-up count of 30.
        assertTrue(Session.assessmentJson!!.contains("\"pushups_60s\":30"))
        val strength = get("/profile/aisri", me).getJSONObject("pillars").getJSONObject("strength")
        // A positive strength score shows that the answers reached the server's scoring.
        assertTrue(strength.getDouble("score") > 0)
    }

    @Test
    fun bodyScanShowsThereIsNoPostureScanYet() {
        launch(TestSupport.newUser())
        waitFor("AISRI")
        // Nothing in the app links to the body scan; its route is opened on the app's own graph.
        scenario.onActivity {
            // Reads the field named nav from the object held in AuthEvents.onExpired, by
            // reflection, as the app's NavHostController. That lets the test open a route nothing
            // links to. It runs inside onActivity, on the activity's thread.
            val expired = AuthEvents.onExpired!!
            val nav = expired.javaClass.getDeclaredField("nav").apply { isAccessible = true }.get(expired) as NavHostController
            nav.navigate("body_scan")
        }
        waitFor("POSTURE & MOVEMENT")
        waitFor("No posture scans yet")
    }

    @Test
    fun segmentsShowTheirEffortsAndTheLeaderboardRanksTheSquad() {
        val me = TestSupport.newUser(name = "Ana Runner")
        val friend = TestSupport.newUser(name = "Bea Friend")
        // The current user follows the friend, so the leaderboard counts two athletes.
        TestSupport.call("POST", "/athletes/${get("/profile", friend).getString("id")}/follow", null, me)
        // 5 km and 12 km at km × 300 s, i.e. 5:00 per km each.
        for ((t, km) in listOf(me to 5.0, friend to 12.0)) TestSupport.call("POST", "/profile/activities/record",
            JSONObject().put("name", "Today").put("distance_m", km * 1000).put("moving_time_s", (km * 300).toInt()), t)
        // SegmentStore is given the application context before use and is seeded before launch.
        SegmentStore.init(ApplicationProvider.getApplicationContext())
        // Eleven points, 0.001° apart and timed 0 to 300 s, so the segment's own effort is 5:00.
        val track = (0..10).map { Triple(51.6 + it * 0.001, -0.2, it * 30) }
        SegmentStore.createSegment("Canal climb", track, "Monday run")
        // The same points with times scaled by 9/10, so 300 s becomes 270 s. That is the 4:30
        // effort listed first as fastest.
        SegmentStore.matchAndRecord(track.map { Triple(it.first, it.second, it.third * 9 / 10) }, "Friday run")
        launch(me)

        tab("You")
        click("All features")
        click("Segments")
        click("Canal climb")
        waitFor("EFFORTS · FASTEST FIRST")
        waitFor("Friday run"); waitFor("4:30"); waitFor("Monday run"); waitFor("5:00")
        // Two back presses leave the segment detail and then the segment list.
        back(); back()
        click("Rankings")
        waitFor("2 athletes")
        waitFor("Bea Friend"); waitFor("Ana Runner  (you)")
        click("Month")
        // Takes the month's enum name, lowercases it and capitalises the first letter (JANUARY
        // becomes January), then appends the year.
        waitFor(LocalDate.now().month.name.lowercase().replaceFirstChar { it.uppercase() } + " ${LocalDate.now().year}")
        click("Year")   // the whole label: the month's ends the same way
        rule.waitUntil(10_000) { rule.onAllNodesWithText("${LocalDate.now().year} · 2 athletes").fetchSemanticsNodes().isNotEmpty() }
        click("All-time"); waitFor("All time · 2 athletes")
    }
}
