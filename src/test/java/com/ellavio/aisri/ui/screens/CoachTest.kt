/*
 * Exercises the coach side of the app through MainActivity. setUp creates a user and gives it the
 * coach role on BackendServer; athlete() builds athletes over HTTP with an intake and one 10 km
 * run, and link() sends an invite and follows the link BackendServer captured. launch() signs a
 * token in with a mode and keeps the ActivityScenario that back() and the file-picker step need.
 * UI helpers wait for text, scroll the first match into view where possible and trigger its click
 * semantics action. Server state is then checked with get() using the coach's or the athlete's
 * token.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.stubs.BackendServer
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
import java.net.URL
import java.time.LocalDate

/** Coach mode: athletes, invites, an athlete's calendar, paces and activities, and the coach screens, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CoachTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every date sent to the server and expected on screen in these tests derives from this one
     * value.
     */
    private val today = LocalDate.now()
    private lateinit var coachEmail: String
    /**
     * The coach's access token, set in setUp; post, launch and link default to it.
     */
    private lateinit var coach: String
    /**
     * Set by launch(); back() and the file-picker step reach the activity through it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        TestSupport.backend()
        coachEmail = TestSupport.newEmail("coach")
        coach = TestSupport.newUser(coachEmail, name = "Alder Coach")
        // The account is made a coach on BackendServer right after creation and before any launch.
        BackendServer.setRole(coachEmail, "coach")
    }

    /**
     * Parses the body as a JSON object, so it only suits endpoints that answer with an object.
     */
    private fun get(path: String, token: String) = JSONObject(TestSupport.call("GET", path, null, token).second)
    private fun post(path: String, body: JSONObject, token: String) = TestSupport.call("POST", path, body, token)

    /** An athlete who runs every day, with one run [runDaysAgo] days ago; returns email to token. */
    private fun athlete(runDaysAgo: Long = 0, name: String = "Ada Athlete"): Pair<String, String> {
        val email = TestSupport.newEmail("athlete")
        val token = TestSupport.newUser(email, name = name)
        // Intake marked completed with all seven running days and no strength days.
        post("/profile/triage/submit", JSONObject().put("running_history", "intermediate").put("mark_completed", true)
            .put("running_days", JSONArray(listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun"))).put("strength_days", JSONArray()), token)
        // A run of 10000 m in 3000 s; the screens later show it as 10.00 km and 50 min.
        post("/profile/activities/record", JSONObject().put("name", "Riverside run").put("distance_m", 10000).put("moving_time_s", 3000)
            .put("workout_type", "run").put("log_date", today.minusDays(runDaysAgo).toString()), token)
        // The email is returned too, because invites and inbox events are addressed by email.
        return email to token
    }

    /** The athlete opens the coach's invite link: the link is approved. */
    private fun accept(email: String) = (URL(BackendServer.lastInviteLink(email)).openConnection() as java.net.HttpURLConnection).responseCode

    /** A linked athlete: the coach invites [email] over HTTP and the athlete accepts. */
    private fun link(email: String) { post("/auth/invite", JSONObject().put("email", email), coach); accept(email) }

    private fun launch(token: String = coach, mode: String = "coach") {
        // The token and mode are stored before the activity starts, so it opens signed in and in
        // that mode.
        TestSupport.signIn(token, mode)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * On timeout the whole unmerged semantics tree is printed before the failure is rethrown, to
     * show what was on screen.
     */
    private fun waitText(text: String, substring: Boolean = true) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("Waited for \"$text\" on:\n" + rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    private fun node(text: String, substring: Boolean = true): SemanticsNodeInteraction =
        rule.onAllNodesWithText(text, substring = substring)[0].also { n -> runCatching { n.performScrollTo() } }

    private fun click(text: String, substring: Boolean = true) {
        // The click goes through the OnClick semantics action, not a touch, so an element drawn on
        // top cannot intercept it.
        waitText(text, substring); node(text, substring).performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
    }

    /**
     * Exact label match; performTextReplacement overwrites whatever the field held, so an empty
     * value clears it.
     */
    private fun type(label: String, value: String) { waitText(label, false); node(label, false).performTextReplacement(value) }

    /**
     * Back goes through the activity's OnBackPressedDispatcher, the same path a system back takes.
     */
    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    private fun tab(label: String) {
        // Requiring the Tab role separates the tab from other nodes with the same text, such as a
        // screen heading.
        val m = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(m).performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
    }

    /** Follows a link the server put in the coach's inbox, as the coach taps it on the Inbox tab. */
    private fun openFromInbox(title: String, link: String) {
        // Athletes is selected before Inbox so the Inbox tab is entered afresh after the event was
        // added.
        BackendServer.inboxEvent(coachEmail, title, link)
        tab("Athletes"); tab("Inbox")
        click(title)
    }

    @Test
    fun inviteApprovedAthleteJoinsTheRoster() {
        val (email, ath) = athlete(runDaysAgo = 8)
        launch()
        // The roster starts empty.
        waitText("0 ATHLETES")
        openFromInbox("Invite your athletes", "coach_invite")
        type("Athlete's email", email)
        click("Send invite")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Send invite").fetchSemanticsNodes().isEmpty() }   // sent: the screen closes
        openFromInbox("Plans to approve", "approvals")
        waitText("No pending plan approvals.")                     // an invite is not a plan
        back()
        // Accepted only now, so the invite was still pending while the approvals screen reported
        // no plans.
        assertEquals(200, accept(email))
        post("/profile/plan/${today.plusDays(1)}", JSONObject().put("workout_type", "easy"), ath)   // the athlete's own session
        // The coach's inbox tells of the new athlete and opens the coach's athletes.
        tab("Athletes"); tab("Inbox")
        click("Ada Athlete joined your team")
        waitText("Athletes", substring = false)
        // The only run was 8 days ago, so this week's totals read 0.0 km and 0 sessions.
        waitText("0.0 km · 0 sessions · last run 8 days ago")
        click("No run for 8 days.")                                 // the athlete tapped opens
        waitText("PERFORMANCE"); waitText("Ada Athlete", substring = false)
        // One back leaves the athlete's detail, the second leaves the Athletes screen the inbox
        // opened.
        back(); back()
        // The Athletes tab: the roster with the athlete's week, last run and flag; a long-press changes nothing.
        tab("Athletes")
        waitText("1 ATHLETE")
        waitText("last run 8 days ago")
        waitText("No run for 8 days.")
        // A long press on the athlete's row must neither open the detail nor change the roster.
        node("Ada Athlete", substring = false).performTouchInput { longClick() }
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("PERFORMANCE").fetchSemanticsNodes().isEmpty())
        waitText("1 ATHLETE")
        openFromInbox("Plans to approve", "approvals")
        // The only plan posted in this test is the athlete's own session above, and the coach now
        // sees one awaiting approval.
        waitText("1 plan(s) awaiting your approval.")
    }

    @Test
    fun athleteCalendarDayClearedAndEditedReachesTheAthletesPlan() {
        val (email, ath) = athlete()
        link(email)
        // The coach's roster holds only this athlete, so index 0 gives its id.
        val id = get("/coach-kura/athletes", coach).getJSONArray("athletes").getJSONObject(0).getString("user_id")
        // A coach-set session for today, so the calendar has something to clear.
        post("/coach/athletes/$id/plan/$today", JSONObject().put("workout_type", "easy").put("label", "Old session"), coach)
        launch()
        click("Calendar · Ada Athlete")
        click("✓ Riverside run · 10.00 km")          // the completed run opens its detail
        waitText("Distance", substring = false)
        back()
        // Clear the day the coach had set.
        val day = "%02d · %s".format(today.dayOfMonth, today.dayOfWeek.name.take(3))
        waitText("Old session")
        // The day is tapped, its planned entry opened, then the day tapped again to reach Clear
        // day.
        click(day)
        click("Planned: Old session")
        click(day)
        click("Clear day")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Old session").fetchSemanticsNodes().isEmpty() }
        // After clearing, today's session on the athlete's side is no longer marked as coming from
        // the coach.
        assertFalse(get("/profile/plan/structure?date=$today", ath).getJSONObject("session").getString("provenance") == "coach")
        // Edit it: type, label, km, minutes, zone and reason.
        click(day)
        waitText("Day · $today")
        type("Type", "tempo"); type("Label", "Coach tempo"); type("Distance (km)", "10")
        type("Duration (min)", "50"); type("Zone", "threshold"); type("Reason", "Sharpen for the 10K")
        click("Save session")
        // A lambda, so each poll fetches the session afresh.
        val session = { get("/profile/plan/structure?date=$today", ath).getJSONObject("session") }
        rule.waitUntil(10_000) { session().optString("label") == "Coach tempo" }   // the field shows it before the save lands
        val s = session()
        assertEquals(listOf("tempo", "Coach tempo", "coach", "threshold"), listOf("type", "label", "provenance", "zone").map { s.getString(it) })
        // The 10 km typed as distance is stored as km_hi.
        assertEquals(10.0, s.getDouble("km_hi"), 0.0)
        assertEquals(50, s.getInt("duration_min"))
        assertTrue(get("/coach-kura/my-notes", ath).toString().contains("Sharpen for the 10K"))
        // The athlete's own app shows the coach's session today, and Coach Alder's console the coach's note.
        scenario.close()
        BackendServer.inboxEvent(email, "A word from Coach Alder", "coach_alder")
        launch(ath, "athlete")
        waitText("Coach tempo")
        // The first node whose description contains "Notifications" is clicked.
        rule.onAllNodesWithContentDescription("Notifications", substring = true)[0].performSemanticsAction(SemanticsActions.OnClick)
        click("A word from Coach Alder")
        // The note joins the label, the date and the reason typed above.
        waitText("I set Coach tempo for $today. Sharpen for the 10K")
    }

    @Test
    fun addMenuPicksTodayOrTheFirstOfAnotherMonthAndAFailedSaveSaysSo() {
        val (email, _) = athlete()
        link(email)
        launch()
        click("Calendar · Ada Athlete")
        // Nothing was picked on the calendar yet, so the add menu uses today.
        click("Add"); click("Session on the selected day")
        waitText("Day · $today")
        back()
        // After moving to the next month, the add menu uses its first day: from the 17th of one
        // month, plusMonths(1).withDayOfMonth(1) gives the 1st of the next.
        click("Next ›")
        click("Add"); click("Session on the selected day")
        waitText("Day · ${today.plusMonths(1).withDayOfMonth(1)}")
        type("Type", "")                    // the server refuses a session without a type
        click("Save session")
        waitText("Couldn't save — try again.")
    }

    @Test
    fun athletePacesActivitiesAndOneActivity() {
        val (email, ath) = athlete()
        link(email)
        // The server's vdot for this athlete; the Paces screen must show it with one decimal.
        val vdot = get("/profile/training-paces", ath).getDouble("vdot")
        launch()
        // The 10000 m run from today counts in this week: 10.0 km and 1 session.
        waitText("10.0 km · 1 sessions · last run 0 days ago")     // the roster: this week's run
        click("Paces · Ada Athlete")
        waitText("Ada Athlete · Paces")
        waitText("%.1f".format(vdot), substring = false)
        waitText("PACE ZONES"); waitText("Base aerobic — comfortable")
        back()
        click("Activities · Ada Athlete")
        waitText("$today · 10.00 km · 50 min")
        click("Riverside run")
        waitText("Distance", substring = false)
        // The detail shows the date in the Dates.ddmmyyyy form rather than the ISO string.
        waitText(com.ellavio.aisri.data.Dates.ddmmyyyy(today.toString()))
    }

    @Test
    fun alertsCoachInboxTeamAndReportOpenTheAthlete() {
        // Two athletes whose last runs were 8 and 9 days ago; the screens below tell them apart by
        // those texts.
        link(athlete(runDaysAgo = 8).first)
        link(athlete(runDaysAgo = 9, name = "Bo Athlete").first)
        launch()
        waitText("2 ATHLETES")
        openFromInbox("New risk alerts", "alerts")
        waitText("Alerts", substring = false)
        waitText("MEDIUM"); waitText("No run for 8 days.")
        back()
        // Each screen opens the athlete tapped, the second one too.
        openFromInbox("Your coach inbox", "coach_inbox")
        waitText("Need attention")
        click("No run for 9 days.")
        waitText("PERFORMANCE"); waitText("9 days ago"); waitText("Bo Athlete", substring = false)
        back(); back()
        openFromInbox("Your team", "team")
        waitText("Team", substring = false)
        click("No run for 8 days.")
        waitText("PERFORMANCE")
        back(); back()
        openFromInbox("Weekly team report", "coach_team_report")
        waitText("⚠ 2 athletes need attention")
        // Exact match, so only the row showing the name alone is tapped.
        click("Bo Athlete", substring = false)
        waitText("PERFORMANCE"); waitText("9 days ago")
    }

    @Test
    fun assistantCoachInviteAddsACoachNotAnAthlete() {
        val (email, ath) = athlete()
        launch()
        waitText("0 ATHLETES")
        openFromInbox("Invite your athletes", "coach_invite")
        type("Athlete's email", email)
        // Switches the invite from athlete to assistant coach before sending.
        click("Assistant coach")
        click("Send invite")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Send invite").fetchSemanticsNodes().isEmpty() }
        assertEquals(200, accept(email))
        // Accepting made the invitee a coach, and the coach's athlete list stays empty.
        assertEquals("coach", get("/profile", ath).getString("role"))
        assertEquals(0, get("/coach-kura/athletes", coach).getJSONArray("athletes").length())
    }

    @Test
    fun planFileAssignedToTheAthleteAndConsolesRead() {
        val (email, ath) = athlete()
        link(email)
        // The uploaded plan targets two days ahead, so it can be told apart from today's entries.
        val day = today.plusDays(2)
        // A one-sheet .xlsx: date, type, label, km, minutes, zone, reason, athlete.
        val cells = listOf(day.toString(), "tempo", "File tempo", "9", "45", "threshold", "From the plan file", email)
            .mapIndexed { i, v -> "<c r=\"${'A' + i}1\" t=\"inlineStr\"><is><t>$v</t></is></c>" }.joinToString("")
        // The eight cells built above get references A1 to H1 from 'A' + i, each an inline string;
        // they go into a temp file written as a zip.
        val file = java.io.File.createTempFile("plan", ".xlsx")
        java.util.zip.ZipOutputStream(file.outputStream()).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("xl/worksheets/sheet1.xml"))
            // The archive gets this single worksheet entry with one row.
            z.write("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData><row r=\"1\">$cells</row></sheetData></worksheet>".toByteArray())
        }
        launch()
        waitText("1 ATHLETE")
        openFromInbox("Assign this month's plan", "coach_plan_upload")
        click("Tap to choose a file")
        // The Robolectric shadow answers the picker the app started with RESULT_OK and the temp
        // file's URI, as if the user had chosen it.
        scenario.onActivity { a ->
            val sa = org.robolectric.Shadows.shadowOf(a)
            sa.receiveResult(sa.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
                android.content.Intent().setData(android.net.Uri.fromFile(file)))
        }
        click("Upload plan")
        // Polls the athlete's plan for that day until the label from the file arrives.
        rule.waitUntil(10_000) { get("/profile/plan/structure?date=$day", ath).optJSONObject("session")?.optString("label") == "File tempo" }
        waitText("Inbox", substring = false)
        // Each of the three coach consoles opened from the inbox shows its empty-state message.
        for (c in listOf("Alder", "Birch", "Cedar")) {
            openFromInbox("A word from Coach $c", "coach_${c.lowercase()}")
            waitText("No messages from Coach $c yet.")
            back()
        }
    }
}
