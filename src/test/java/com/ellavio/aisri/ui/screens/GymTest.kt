/*
 * Checks the Gym screens, exercise demonstrations, logging a strength session and the time-trial
 * calculator through MainActivity. setUp creates a fresh user for each test instance and signs the
 * token in before any launch, so each test opens the app already signed in. Helpers wait for text,
 * scroll the first match into view where possible and click it through its semantics action, then
 * wait for idle. Server state is read back with TestSupport.call. The time-trial tests reach their
 * screen through an inbox event placed directly in Store and opened from the notifications
 * control.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.stubs.Store
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Gym, exercise demonstrations, the strength log and the time trial, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GymTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * JUnit creates one instance per test, so each test gets its own new email.
     */
    private val email = TestSupport.newEmail("gym")
    private lateinit var token: String

    @Before
    fun setUp() {
        TestSupport.backend()
        token = TestSupport.newUser(email)
        TestSupport.signIn(token)
    }

    private fun launch() { ActivityScenario.launch(MainActivity::class.java) }

    /**
     * On timeout the unmerged semantics tree is printed before the failure is rethrown.
     */
    private fun waitFor(text: String, substring: Boolean = true) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("Waited for \"$text\" on:\n" + rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    /** Taps the first node showing [text] by its click action (the floating run button may cover it). */
    private fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val n = rule.onAllNodesWithText(text, substring = substring)[0]
        runCatching { n.performScrollTo() }
        n.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * Both the wait and the lookup match the label exactly; performTextReplacement replaces
     * whatever the field held.
     */
    private fun type(label: String, value: String) { waitFor(label, false); rule.onAllNodesWithText(label)[0].performTextReplacement(value) }

    @Test
    fun gymListsExercisesByAreaAndOpensADemonstration() {
        launch()
        click("Gym")
        click("Running form")
        waitFor("High knees")
        click("A-skips")
        waitFor("Skip forward lifting one knee to hip height.")
        waitFor("Drive the knee, land under the hip.")
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("A-skips demonstration").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun loggedStrengthSessionReachesServerAndWeekMuscleLoad() {
        val today = LocalDate.now().toString()
        // Intake with all seven running days, then a 30-minute strength session planned for today,
        // which the test later opens by its label.
        TestSupport.call("POST", "/profile/triage/submit", JSONObject().put("running_history", "intermediate")
            .put("running_days", JSONArray(listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun"))).put("mark_completed", true), token)
        TestSupport.call("POST", "/profile/plan/$today", JSONObject().put("workout_type", "strength").put("label", "Gym circuit")
            .put("duration_min", 30), token)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click("Gym")
        // Before logging, the week shows no strength sessions.
        waitFor("No strength sessions logged this week.")
        // Back goes through the dispatcher, the same path a system back takes.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("Gym circuit", substring = true)
        click("Log this session")
        type("Minutes", "40")
        // The 7 chosen here comes back as the activity's rpe below.
        click("7")
        click("Save session")
        rule.waitUntil(10_000) {
            // Waits until the saved session is the account's only activity.
            JSONObject(TestSupport.call("GET", "/profile/activities", token = token).second).getJSONArray("activities").length() == 1
        }
        val act = JSONObject(TestSupport.call("GET", "/profile/activities", token = token).second)
            .getJSONArray("activities").getJSONObject(0)
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so any time part is
        // ignored.
        assertEquals(today, act.getString("date").take(10))
        assertEquals(40.0, act.getDouble("duration_min"), 0.01)
        assertEquals("WeightTraining", act.getString("type"))
        val feedback = JSONObject(TestSupport.call("GET", "/profile/activities/${act.getLong("id")}/feedback", token = token).second)
        assertEquals(7, feedback.getInt("rpe"))
        click("Gym")
        // The 40 minutes typed above show in the week's summary.
        waitFor("1 session · 40 min")
    }

    /** Coach Kura's note links to the time trial (the inbox follows any link the server sends). */
    private fun openTimeTrial() {
        // first throws if no stored user has this email, which fails the test early.
        Store.inboxEvent(Store.users.values.first { it.email == email }, "coach_note", "Run a 5 km time trial", null, "time_trial")
        launch()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Notifications", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("Notifications", substring = true)[0].performSemanticsAction(SemanticsActions.OnClick)
        click("Run a 5 km time trial")
    }

    @Test
    fun timeTrialGivesVdotAndPaceZonesThenResets() {
        openTimeTrial()
        click("5 km")
        type("Time (mm:ss)", "20:00")
        click("Compute VDOT")
        // Matches any VDOT text starting with 4, without pinning the exact figure shown.
        waitFor("VDOT 4")
        waitFor("Threshold")
        click("Save as my VDOT")
        waitFor("Saved ✓")
        // The saved value must be within 0.5 of 49.8.
        assertEquals(49.8, JSONObject(TestSupport.call("GET", "/profile/training-paces", token = token).second).getDouble("vdot"), 0.5)
        click("Reset")
        // Reset clears the result, so no VDOT text remains.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("VDOT 4", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun unrealisticTrialTimeShowsTheError() {
        openTimeTrial()
        click("3 km")
        // Two minutes for 3 km must be refused with the error below.
        type("Time (mm:ss)", "2:00")
        click("Compute VDOT")
        waitFor("Couldn't compute — check the time is realistic for 3 km.")
    }
}
