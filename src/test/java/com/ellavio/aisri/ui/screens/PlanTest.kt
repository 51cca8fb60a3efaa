/*
 * Exercises the Plan tab and its setup screens by driving MainActivity under Robolectric, then
 * checks what each screen saved by reading the server back through TestSupport. setUp makes an
 * account and signs in before each test, and launch starts the activity later. Anything seeded in
 * between, such as a schedule or a run, is therefore there on first load. The helpers match exact
 * text by default, choose among duplicates by index, scroll when they can and tap through the
 * semantics click action. Several tests save, return to the Plan tab and reopen the screen to
 * confirm it reads its values back.
 */
package com.ellavio.aisri.ui.screens

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.Dates
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** The Plan tab and the plan setup jobs, each through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlanTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set in setUp for each test, and used by every server read and seed call.
     */
    private lateinit var token: String
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Taken once per test instance, so every date within a test refers to the same day.
     */
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        // Called first so the backend is reachable before the account is created.
        TestSupport.backend()
        token = TestSupport.newUser()
        TestSupport.signIn(token)
    }

    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /**
     * Parses only the body element of the call's result.
     */
    private fun server(path: String) = JSONObject(TestSupport.call("GET", path, token = token).second)

    /** A run on every weekday, so every day of the week has a session. */
    private fun runEveryDay() {
        // Each three-letter day gets one morning run and no evening session, and is marked neither
        // rest nor long run.
        val s = JSONObject()
        listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").forEach {
            s.put(it, JSONObject().put("rest", false).put("long_run", false)
                .put("am", JSONArray().put(JSONObject().put("type", "run"))).put("pm", JSONArray()))
        }
        TestSupport.call("POST", "/profile/schedule", JSONObject().put("schedule", s), token)
    }

    private fun waitText(text: String, substring: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The [index]th node showing [text] (-1: the last), scrolled into view. */
    private fun node(text: String, index: Int = 0, substring: Boolean = false): SemanticsNodeInteraction {
        val all = rule.onAllNodesWithText(text, substring = substring)
        // Index -1 resolves to the last match from the current node count. Scrolling is attempted
        // and ignored when the node has no scrollable ancestor.
        return all[if (index < 0) all.fetchSemanticsNodes().size - 1 else index].also { n -> runCatching { n.performScrollTo() } }
    }

    /** Taps the node's click action (a floating button drawn over it does not take the tap). */
    private fun click(text: String, index: Int = 0, substring: Boolean = false) {
        // Waits for at least one match before indexing, so a screen that is still loading does not
        // fail the lookup.
        waitText(text, substring)
        node(text, index, substring).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * performTextReplacement replaces the field's whole content, so a prefilled value is not
     * appended to.
     */
    private fun type(label: String, value: String) { waitText(label, substring = false); node(label).performTextReplacement(value) }

    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    private fun openPlanTab() {
        launch()
        // isSelectable picks the navigation tab rather than other text reading "Plan". The test
        // waits because the tabs appear only once the activity has composed.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Plan") and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Plan") and isSelectable()).performClick()
        waitText("Your plan")
    }

    @Test
    fun weekPlanOpensADayAndTodaysWorkout() {
        runEveryDay()
        openPlanTab()
        // The week's long run falls on Sunday; its row opens that day.
        click("Long run", -1)
        // nextOrSame gives today if today is Sunday, otherwise the coming Sunday. From a
        // Wednesday, that is four days on.
        val sunday = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        // The day screen shows its date in Dates.ddmmyyyy form.
        waitText(Dates.ddmmyyyy(sunday.toString()))
        waitText("Duration")
        back()
        // Today's card opens today's workout.
        click("TODAY")
        waitText("Workout", substring = false)
        waitText("Duration")
    }

    @Test
    fun calendarBrowsesMonthsMarksDaysAndOpensADay() {
        runEveryDay()
        TestSupport.call("POST", "/profile/activities/record", JSONObject().put("name", "Calendar test run")
            .put("distance_m", 5000).put("moving_time_s", 1500).put("log_date", today.toString()), token)
        openPlanTab()
        click("Calendar")
        // The header is expected as the month's full display name in the default locale, followed
        // by the year.
        fun title(d: LocalDate) = "${d.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${d.year}"
        waitText(title(today))
        waitText("✓")                       // today's run is marked done
        waitText("L")                       // the planned long runs are marked
        // › moves one month forward and ‹ one back. After returning, today's run must be marked
        // again.
        click("›")
        waitText(title(today.plusMonths(1)))
        click("‹")
        waitText(title(today))
        waitText("✓")
        click("✓")                          // selects today
        waitText("Completed: Calendar test run")
        click("Open day")
        waitText(Dates.ddmmyyyy(today.toString()))
    }

    @Test
    fun raceGoalPreviewedSavedAndShownAsProgress() {
        openPlanTab()
        click("No race goal yet", substring = true)
        // The race picker starts on Marathon. Its label includes two spaces and the arrow.
        click("Marathon  ▾")
        click("10K")
        val race = today.plusWeeks(12)
        // 0 h 45 min 00 s is a 45:00 target. The race is 12 weeks on, with month and day
        // zero-padded to two digits.
        type("h", "0"); type("min", "45"); type("sec", "00")
        type("Year", race.year.toString()); type("Month", "%02d".format(race.monthValue)); type("Day", "%02d".format(race.dayOfMonth))
        click("Check feasibility")
        waitText("FEASIBILITY")
        waitText("Weeks needed", substring = true)
        click("Save goal")
        // Back on the Plan tab, the goal's progress card shows it.
        waitText("Target 45:00")
        val pz = server("/profile/pace-zones")
        assertTrue(pz.getBoolean("has_goal"))
        assertEquals("10k", pz.getString("race_type"))
        // The date must come back from the server as ISO yyyy-MM-dd.
        assertEquals(race.toString(), pz.getString("target_date"))
        // Home's Race goal shortcut: the race pace and the zones' paces, each with one unit.
        rule.onNode(hasText("Home") and isSelectable()).performClick()
        click("Race goal")
        // 45:00 over 10 km is 4:30 per km.
        waitText("4:30/km")
        // No node may show the unit twice in a row.
        assertTrue(rule.onAllNodesWithText("/km/km", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun trainingDaysAndExperienceLevelSavedAndReadBack() {
        openPlanTab()
        click("Training days")
        waitText("Monday")
        // Day rows run Monday first, so index 0 is Monday and index 5 is Saturday.
        click("Run", 0)                    // Monday: run
        click("+ Strength", 0)             // Monday: and strength
        click("Long run", 5)               // Saturday: long run
        click("Advanced")
        click("Save training days")
        waitText("Saved ✓")
        val s = server("/profile/schedule")
        val mon = s.getJSONObject("schedule").getJSONObject("mon")
        assertEquals(listOf("run", "strength"), (0 until mon.getJSONArray("am").length()).map { mon.getJSONArray("am").getJSONObject(it).getString("type") })
        assertTrue(s.getJSONObject("schedule").getJSONObject("sat").getBoolean("long_run"))
        // Sunday, left untouched, comes back as a rest day.
        assertTrue(s.getJSONObject("schedule").getJSONObject("sun").getBoolean("rest"))
        assertEquals("advanced", s.getString("experience_level"))
        // Saving returns to the Plan tab; opened again, the screen reads it all back.
        waitText("Your plan")
        click("Training days")
        waitText("Monday")
        // Polled because the screen fills its selections after loading. All three checks must pass
        // in the same pass.
        rule.waitUntil(10_000) {
            runCatching { node("+ Strength", 0).assertIsSelected(); node("Long run", 5).assertIsSelected(); node("Advanced").assertIsSelected() }.isSuccess
        }
    }

    @Test
    fun trainingPreferencesSavedAndReadBack() {
        openPlanTab()
        click("Training preferences")
        type("km per week", "42")
        click("Intermediate")
        click("Save preferences")
        waitText("Your plan")
        val p = server("/profile")
        // The typed 42 is stored as exactly 42.0 km.
        assertEquals(42.0, p.getDouble("weekly_mileage_km"), 0.0)
        assertEquals("intermediate", p.getString("running_level"))
        click("Training preferences")
        // A substring match on 42 confirms the field was filled from the server.
        waitText("42")
        rule.waitUntil(10_000) { runCatching { node("Intermediate").assertIsSelected() }.isSuccess }
    }

    @Test
    fun nonNumericWeeklyKmIsSentAsNone() {
        openPlanTab()
        click("Training preferences")
        // "4x" is not a number, so the mileage is saved as null while the level is still stored.
        type("km per week", "4x")
        click("Beginner")
        click("Save preferences")
        waitText("Your plan")
        val p = server("/profile")
        assertTrue(p.isNull("weekly_mileage_km"))
        assertEquals("beginner", p.getString("running_level"))
    }

    @Test
    fun planBuiltFromItsStepsAndPreviewed() {
        openPlanTab()
        click("Build a new plan")
        // Step 1: the race goal.
        click("Marathon  ▾"); click("Half marathon")
        val race = today.plusWeeks(16)
        type("h", "1"); type("min", "50"); type("sec", "00")
        // Here month and day are not zero-padded, unlike in the race-goal test.
        type("Year", race.year.toString()); type("Month", "${race.monthValue}"); type("Day", "${race.dayOfMonth}")
        click("Save goal")
        // Step 2: training days.
        waitText("Monday")
        // Runs on Tuesday (1) and Thursday (3), and the long run on Sunday (6).
        click("Run", 1); click("Run", 3); click("Long run", 6)
        click("Save training days")
        // Step 3: preferences, then back on the Plan tab with the week the server built.
        type("km per week", "30")
        click("Save preferences")
        waitText("Your plan")
        waitText("Long run")
        // The "Half marathon" choice is stored as half_marathon, and the 30 typed earlier as 30.0
        // km.
        assertEquals("half_marathon", server("/profile/pace-zones").getString("race_type"))
        assertEquals(30.0, server("/profile").getDouble("weekly_mileage_km"), 0.0)
        click("Preview plan")
        click("Activate plan")
        waitText("Your plan")
    }

    @Test
    fun daySessionBuiltAndSavedToTheDay() {
        openPlanTab()
        click("Calendar")
        click("+ add")
        click("Build a session")
        type("Title", "Track 5x1k")
        type("Warm-up (km)", "2")
        type("Reps", "5"); type("Km", "1")
        click("Tempo")
        type("Recovery (km)", "0.4")
        click("+ Add set"); click("Strides")
        type("Cool-down (km)", "1")
        // The save button names the target day in ISO form, and that day is today.
        click("Save to $today", substring = true)
        // Back on the calendar, today carries the session.
        waitText("R", substring = false)
        click("R")
        waitText("Planned: Track 5x1k")
        val st = server("/profile/plan/structure?date=$today").getJSONObject("structure")
        assertEquals("coach", st.getString("kind"))
        val sets = st.getJSONArray("sets")
        // Two sets: the 5 × 1 km tempo reps first, then the strides added with "+ Add set".
        assertEquals(2, sets.length())
        assertEquals(5, sets.getJSONObject(0).getInt("reps"))
        assertEquals("Tempo", sets.getJSONObject(0).getString("effort"))
        assertEquals("strides", sets.getJSONObject(1).getString("kind"))
        assertEquals(2.0, st.getJSONObject("warm_up").getDouble("distance_km"), 0.0)
    }

    @Test
    fun racesListAndRegistrationLink() {
        launch()
        click("Races")
        waitText("I'm going")
        click("Register")
        // Robolectric records the activities the app starts. nextStartedActivity returns the one
        // launched by the Register tap, or null if there was none.
        val started: Intent? = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started?.action)
        // The opened address must begin with the registration prefix this test expects.
        assertTrue(started?.data.toString().startsWith("https://register.example/races/"))
        // Confirms the list the screen showed came from a non-empty races list on the server.
        assertFalse(server("/races").getJSONArray("races").length() == 0)
    }
}
