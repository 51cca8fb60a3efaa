/*
 * Drives MainActivity under Robolectric through Home and the screens it opens, checking what they
 * show against the same server the app talks to. Each test seeds an account through
 * TestSupport.call, signs in, launches the activity, and then polls the composed tree until the
 * expected text appears. Where the server computes a number, such as a score, an unread count or a
 * chat reply, the test reads the same endpoint and waits for that value rather than a fixed
 * figure. All seeding happens before launch, so the first load already sees it.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.api.ApiCache
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home (Today) and what it opens: the check-in, the debrief, the inbox, Coach Kura, how to improve. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    // The v2 rule's standard test dispatcher resumes the screens' coroutines on the main thread, as on a
    // phone, so a navigation after a network call (save check-in, then back to Home) is allowed.
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Parses only the second element of TestSupport.call's result as the JSON body; whatever the
     * first element carries is not checked here.
     */
    private fun get(path: String, token: String) = JSONObject(TestSupport.call("GET", path, null, token).second)
    /**
     * Returns the raw result unparsed, because most callers only need the side effect; the chat
     * test parses its second element itself.
     */
    private fun post(path: String, body: JSONObject, token: String) = TestSupport.call("POST", path, body, token)

    /** An athlete whose intake says they run every day, so today has a session; with [run], a 5 km run today. */
    private fun athlete(run: Boolean = false): String {
        val token = TestSupport.newUser(name = "Dana Runner")
        // Listing all seven days as running days makes today a training day whatever weekday the
        // test runs on.
        val days = JSONArray(listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun"))
        post("/profile/triage/submit", JSONObject().put("running_history", "intermediate").put("running_days", days)
            .put("strength_days", JSONArray()).put("mark_completed", true), token)
        // 5000 m in 1650 s is 5:30 per km. log_date is today's local date, which the dashboard
        // test's "Done today: Lunch Run" and "5.0 km · 1 run" rely on.
        if (run) post("/profile/activities/record", JSONObject().put("name", "Lunch Run").put("distance_m", 5000)
            .put("moving_time_s", 1650).put("workout_type", "run").put("log_date", LocalDate.now().toString()), token)
        return token
    }

    /** Signs [token] in and starts MainActivity, which opens on Home. */
    private fun launch(token: String): String {
        TestSupport.signIn(token)
        // The scenario handle is not kept, because these tests never touch the activity directly.
        ActivityScenario.launch(MainActivity::class.java)
        return token
    }

    /** Waits for [text]; on a timeout prints what the screen shows. */
    private fun waitFor(text: String, substring: Boolean = true) = try {
        // Polls for up to 10 s. With substring true, any node whose text contains text matches.
        // Bare numbers pass false, since "7" would otherwise also match "70".
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        // Dumps the unmerged semantics tree so a timeout shows what the screen actually held, then
        // rethrows so the test still fails.
        println("Waited for \"$text\" on:\n" + rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    /**
     * The bell is found by its content description, which carries the count. assertExists throws
     * when no such node exists, and runCatching turns that into a boolean the wait can poll.
     */
    private fun waitForBell(unread: Int) = rule.waitUntil(10_000) {
        runCatching { rule.onNodeWithContentDescription("Notifications, $unread unread").assertExists() }.isSuccess
    }

    private fun open(text: String) {
        // onNodeWithText needs exactly one match, so text must be unique on screen. Scrolling
        // first brings targets below the fold into view before the click.
        waitFor(text); rule.onNodeWithText(text, substring = true).performScrollTo().performClick()
    }

    @Test
    fun dashboardShowsTodayReadinessWeekAisriChallengeAndUnread() {
        val token = athlete(run = true)
        // Readiness and pillar results are posted before launch, so the readiness and index
        // figures already have values on first load.
        post("/readiness", JSONObject().put("subjective_feel", 7).put("sleep_quality", 4), token)
        post("/profile/pillars", JSONObject().put("pushups_60s", 30).put("plank_seconds", 90), token)
        post("/challenges/ch2/join", JSONObject(), token)
        launch(token)

        val today = get("/profile/today", token).getJSONObject("today")
        val choices = (0 until today.getJSONArray("choices").length()).map { today.getJSONArray("choices").getJSONObject(it) }
        choices.forEach { waitFor(it.getString("label")) }   // the recommended session and its alternatives
        waitFor("Or instead")
        waitFor("Done today: Lunch Run")
        waitFor("5.0 km · 1 run")
        // The daily composite score is read from the server and matched whole, so this follows the
        // server's scoring.
        waitFor("${get("/profile/aisri/daily", token).getInt("composite_score")}", substring = false)
        waitFor("${get("/profile/aisri", token).getInt("aisri_index")}", substring = false)
        waitFor("12 runs this month")
        val unread = get("/profile/inbox", token).getInt("unread_count")
        // Asserted before the bell wait, so a zero count fails here with a clear message instead
        // of as a wait timeout.
        assertTrue(unread > 0)
        waitForBell(unread)

        open("Coach Kura")   // a shortcut opens its route
        waitFor("Hi, I'm Coach Kura")
    }

    @Test
    fun todaysRunNamedWithAPercentSignShowsOnHome() {
        val token = athlete()
        post("/profile/activities/record", JSONObject().put("name", "Tempo 100% effort").put("distance_m", 5000)
            .put("moving_time_s", 1650).put("workout_type", "run").put("log_date", LocalDate.now().toString()), token)
        launch(token)
        waitFor("Done today: Tempo 100% effort · 5.0 km")
    }

    @Test
    fun syncHealthShortcutOpensTheHealthImport() {
        launch(athlete())
        waitFor("Sync health")   // its tile scrolls in under the run button, so the tap goes to the tile itself
        rule.onNodeWithText("Sync health").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Connect data sources")
    }

    @Test
    fun morningCheckInIsSavedAndHomeReadinessReflectsIt() {
        // launch hands back its token, so the signed-in account can still be queried after the UI
        // steps.
        val token = launch(athlete())
        // Before anything is saved, Home shows its empty readiness state.
        waitFor("No check-in")
        open("Morning check-in")
        open("Good"); open("Slept well")
        rule.onNodeWithText("HRV (rMSSD, ms)").performTextInput("62")
        rule.onNodeWithText("Resting HR (bpm)").performTextInput("48")
        rule.onNodeWithText("Sleep (hours)").performTextInput("7.5")
        open("Save check-in")

        // The save completes asynchronously after the tap. Polling the server makes sure the reads
        // below see the stored check-in.
        rule.waitUntil(10_000) { get("/profile/aisri/daily", token).optBoolean("has_checkin_today") }
        val daily = get("/profile/aisri/daily", token)
        // limit=1 yields only the newest entry, the one just saved. HRV 62 is compared as a double
        // within 0.01, and resting HR 48 as an int.
        val saved = get("/activities/readiness-history?limit=1", token).getJSONArray("history").getJSONObject(0)
        assertEquals(62.0, saved.getDouble("hrv_rmssd"), 0.01)
        assertEquals(48, saved.getInt("rhr"))
        waitFor("Morning check-in →")   // back on Home
        waitFor("${daily.getInt("composite_score")}", substring = false)
        // A count of zero proves that no node still shows the empty state.
        rule.onAllNodesWithText("No check-in").assertCountEquals(0)
    }

    @Test
    fun checkInWithAnOutOfRangeValueIsRefused() {
        val token = launch(athlete())
        open("Morning check-in")
        open("Okay"); open("Broken")
        // 300 bpm is outside the accepted resting HR range, so the save is refused and the message
        // names rhr.
        rule.onNodeWithText("Resting HR (bpm)").performTextInput("300")
        open("Save check-in")
        waitFor("Check-in NOT saved (rhr must be")
        // A null composite score shows that nothing was stored for today.
        assertTrue(get("/profile/aisri/daily", token).isNull("composite_score"))
    }

    @Test
    fun debriefOfTheLatestRunOpensThePaceCheck() {
        val token = launch(athlete(run = true))
        // Read up front so the expected form score and message come from the same data the screen
        // loads.
        val debrief = get("/coach-kura/debrief-latest", token)
        waitForBell(1)
        rule.onNodeWithContentDescription("Notifications, 1 unread").performClick()
        open("Your run debrief is ready")
        waitFor("Lunch Run")
        waitFor("${debrief.getJSONObject("form").getInt("score")}")
        // Only the first 40 characters of the coach message must appear, as a prefix.
        waitFor(debrief.getString("coach_kura_message").take(40))
        open("How did the pace feel?")
        waitFor("Pace Check")
    }

    @Test
    fun readingTheInboxMarksItSeenAndHomeBadgeDropsToZero() {
        val token = launch(athlete(run = true))
        waitForBell(1)
        rule.onNodeWithContentDescription("Notifications, 1 unread").performClick()
        waitFor("Your run debrief is ready")
        // Opening the inbox marks it seen on the server. Polled, because the server may not have
        // recorded it yet when the screen first appears.
        rule.waitUntil(10_000) { get("/profile/inbox", token).getInt("unread_count") == 0 }
        rule.onNodeWithContentDescription("Back").performClick()
        waitForBell(0)
        // Server out of reach, nothing cached: the inbox says so, and its retry loads it once the server is back.
        TestSupport.backendOutOfReach()
        Thread.sleep(1_000)   // Home's reload, already under way, stores its answer first
        // Clearing the cache after the pause leaves the inbox with nothing stored, so it must show
        // its load error.
        ApiCache.clear()
        rule.onNodeWithContentDescription("Notifications, 0 unread").performClick()
        waitFor("Couldn't load your inbox.")
        // The backend comes back before the retry, so the same screen loads without being
        // reopened.
        TestSupport.backend()
        open("Tap to retry")
        waitFor("Your run debrief is ready")
    }

    @Test
    fun chatWithCoachKuraShowsTheServersReply() {
        val token = launch(athlete())
        open("Coach Kura")
        waitFor("Hi, I'm Coach Kura")
        // The chat input is found by its placeholder text.
        rule.onNode(hasText("Ask Coach Kura…")).performTextInput("How was my week?")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("How was my week?")
        // Sends the same message directly to get the expected reply. This assumes the server
        // answers the same message the same way each time.
        val reply = JSONObject(post("/coach-kura/chat", JSONObject().put("message", "How was my week?"), token).second)
        waitFor(reply.getString("reply"))
        waitFor("Start run")   // today's session, suggested with the reply
    }

    @Test
    fun howToImproveRanksTheWeakestPillarsFirst() {
        // Uses a plain account without the every-day intake; only pillar results are posted.
        val token = TestSupport.newUser(name = "Dana Runner")
        post("/profile/pillars", JSONObject().put("pushups_60s", 38).put("plank_seconds", 115).put("sit_and_reach_cm", -15), token)
        launch(token)
        // Here the single unread inbox item is the index result, and it leads to the improvement
        // screen.
        waitForBell(1)
        rule.onNodeWithContentDescription("Notifications, 1 unread").performClick()
        open("Your AISRI index is")
        waitFor("biggest gains first")
        // Strength is near full marks and ROM low: ROM's tip comes before strength's.
        val rom = rule.onNodeWithText("Ankle and hip range work after runs").fetchSemanticsNode().positionInRoot.y
        val strength = rule.onNodeWithText("Two 20-minute strength sessions a week").fetchSemanticsNode().positionInRoot.y
        assertTrue(rom < strength)
    }
}
