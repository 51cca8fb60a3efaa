/*
 * Drives the workout library, a template's detail and the template builder through MainActivity
 * under Robolectric, checking each step both on screen and on the server. setUp calls
 * TestSupport.backend(), makes a new user and signs in with its token. Each test then calls
 * openLibrary and taps through Compose nodes found by text, content description or tab role. The
 * helpers share the compose rule and the token. click waits for its text, scrolls the first match
 * into view, clicks it and waits for idle, so steps run in order without sleeps. Server state is
 * read through TestSupport.call with the same token, and toasts through ShadowToast.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.stubs.BackendServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The workout library, a template's detail and the template builder, through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkoutLibraryTest {
    /**
     * An empty rule sets no content of its own; openLibrary launches the activity through
     * ActivityScenario, and the rule finds its Compose tree.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set in setUp; mine() and the direct API calls read it, so using them before setUp would
     * throw.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        TestSupport.backend()
        // The count checks below (length() == 1, == 0) expect this user to start with no workouts
        // of its own.
        token = TestSupport.newUser()
        TestSupport.signIn(token)
    }

    /**
     * call returns a pair whose first is the HTTP status and second the body. Each call fetches
     * afresh, so polling it inside waitUntil sees the server's current list.
     */
    private fun mine() = JSONObject(TestSupport.call("GET", "/workouts?scope=mine", token = token).second).getJSONArray("workouts")

    /**
     * Fails with a timeout after 10 000 ms. With substring true, any node whose text contains the
     * string counts.
     */
    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Takes the first match, so a repeated text resolves to the earliest node. performScrollTo
     * throws for a node with no scrollable parent, and runCatching drops that.
     */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring = substring)[0].also { n -> runCatching { n.performScrollTo() } }

    private fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        // Runs the click through the semantics action rather than an injected touch, and the wait
        // for idle lets recomposition settle before the next step.
        node(text, substring).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun clickIcon(description: String) {
        // Unlike click, this does not wait first, so the icon must already be shown, and it must
        // be the only node with that description.
        rule.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * Finds the field by its label and replaces its whole text instead of appending to it.
     */
    private fun type(label: String, value: String) { waitText(label); node(label).performTextReplacement(value) }

    private fun openLibrary() {
        ActivityScenario.launch(MainActivity::class.java)
        // Matching on Role.Tab as well as the text keeps another "You" text from being taken for
        // the tab.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("You") and isTab).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("You") and isTab).performSemanticsAction(SemanticsActions.OnClick)
        click("Workout library")
        // "Official" appearing is taken as the sign that the library has loaded.
        waitText("Official")
    }

    private val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test
    fun templateShowsItsStepsThenCopyScheduleSendAndDelete() {
        openLibrary()
        click("Hill repeats")
        waitText("8 × Work + Recover")
        waitText("Work: 1:00 · Interval zone")
        // Copy to mine opens the copy, which (not official) offers Edit and Delete.
        clickIcon("More")
        click("Copy to mine")
        // The one workout of the user's own is the copy; its id is kept for the 404 check at the
        // end.
        rule.waitUntil(10_000) { mine().length() == 1 }
        val copyId = mine().getJSONObject(0).getString("id")
        // The copy opens once the answer is in: wait for its toast, the move, and the copy's steps.
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Copied to My workouts" }
        rule.waitForIdle()
        waitText("8 × Work + Recover")
        clickIcon("More")
        // Edit shows here only because the opened detail is the copy, not the official template.
        waitText("Edit")
        // Add to Calendar: pick the 20th of the shown month.
        click("Add to Calendar…")
        // Every month has a 20th, so this date is valid whatever today is. It is matched as a
        // substring of the calendar's text in the default locale.
        val day = LocalDate.now().withDayOfMonth(20)
        click(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.getDefault())), substring = true)
        click("Add")
        rule.waitUntil(10_000) {
            // optJSONObject gives null while the day has no session yet, so the condition stays
            // false instead of throwing.
            JSONObject(TestSupport.call("GET", "/profile/plan/structure?date=$day", token = token).second)
                .optJSONObject("session")?.optString("label") == "Hill repeats"
        }
        // Send to Garmin: refused with no watch paired, sent once one is.
        click("Send to watch")
        click("Garmin")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "No watch is paired with your account, so the workout was not sent." }
        // Pairs a watch directly through the API with a code from BackendServer, not through the
        // UI. The expected toast text then changes, so the stale refusal cannot satisfy the next
        // wait.
        TestSupport.call("POST", "/coach-kura/watch-pair/claim", JSONObject().put("code", BackendServer.issueWatchCode()), token)
        click("Send to watch")
        click("Garmin")
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Sent to Garmin" }
        // Delete the copy: back in the library, and the server no longer holds it.
        clickIcon("More")
        click("Delete")
        waitText("Delete this workout?")
        // The second Delete confirms the dialog that waitText has just seen.
        click("Delete")
        waitText("Workout library")
        assertEquals(404, TestSupport.call("GET", "/workouts/$copyId", token = token).first)
    }

    @Test
    fun builderCreatesATemplateWithARepeatBlockThenEditsIt() {
        openLibrary()
        clickIcon("Create workout")
        type("Name", "Hill session")
        click("Trail run")
        click("Hills")
        click("+ Add step"); click("Warm up")
        click("+ Add step"); click("Repeat block")
        // The repeat's work step: 0.8 km at 4:10–4:00 /km.
        click("Work")
        click("Distance")
        type("Distance (km)", "0.8")
        click("Pace range")
        type("From (m:ss)", "4:10")
        type("To (m:ss)", "4:00")
        click("Done")
        waitText("0.8 km  ·  4:10–4:00 /km")
        // Five reps.
        click("Repeat")
        // One tap must reach 5 reps, so the block starts at 4.
        click("+")
        click("Done")
        waitText("5 × Work + Recover")
        click("+ Add step"); click("Cool down")
        click("Save workout")
        rule.waitUntil(10_000) { mine().length() == 1 }
        val w = mine().getJSONObject(0)
        assertEquals("trail_run", w.getString("sport"))
        assertEquals("hills", w.getJSONArray("target_tags").getString(0))
        val steps = w.getJSONArray("steps")
        assertEquals(listOf("warmup", "repeat", "cooldown"), (0 until steps.length()).map { steps.getJSONObject(it).getString("type") })
        val rep = steps.getJSONObject(1)
        assertEquals(5, rep.getInt("reps"))
        val work = rep.getJSONArray("children").getJSONObject(0)
        // 0.8 km is stored in metres: 800.
        assertEquals(800, work.getJSONObject("target").getInt("value"))
        // Pace is stored in seconds per km: 4:10 gives 4 × 60 + 10 = 250.
        assertEquals(250, work.getJSONObject("intensity").getInt("lo"))
        // Shown again: My workouts lists it; its detail opens the builder with what was saved.
        click("My workouts")
        click("Hill session")
        waitText("5 × Work + Recover")
        // A missing description must not be rendered as the literal text "null".
        assertTrue(rule.onAllNodesWithText("null").fetchSemanticsNodes().isEmpty())   // no description, none shown
        clickIcon("More")
        click("Edit")
        waitText("Edit workout")
        type("Name", "Hill session 2")
        // The first "Cool down" node opens that step's sheet.
        click("Cool down")
        type("Time (m:ss)", "15:00")
        click("Done")
        click("Save workout")
        // Back on the template's detail, which shows the saved edit.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Edit workout").fetchSemanticsNodes().isEmpty() }
        waitText("Hill session 2")
        waitText("15:00  ·  Easy zone")
        rule.waitUntil(10_000) { mine().getJSONObject(0).getString("name") == "Hill session 2" }
        val cool = mine().getJSONObject(0).getJSONArray("steps").let { it.getJSONObject(it.length() - 1) }
        // 15:00 is stored in seconds: 15 × 60 = 900.
        assertEquals(900, cool.getJSONObject("target").getInt("value"))
        // Editing must leave the unset description as JSON null, not turn it into a string.
        assertTrue(mine().getJSONObject(0).isNull("description"))
    }

    @Test
    fun builderShowsWhyAWorkoutCantBeSaved() {
        openLibrary()
        clickIcon("Create workout")
        click("Save workout")
        waitText("The workout needs a name")
        type("Name", "Nothing yet")
        click("Save workout")
        // Validation runs in order: a name is required first, then at least one step.
        waitText("A workout needs at least one step")
        // A step's time must be readable before the sheet closes.
        click("+ Add step"); click("Work")
        // The first "Work" adds the step; this one opens its sheet.
        click("Work")
        type("Time (m:ss)", "soon")
        click("Done")
        waitText("Enter a time like 5:00")
        // No failed attempt reached the server.
        assertEquals(0, mine().length())
    }
}
