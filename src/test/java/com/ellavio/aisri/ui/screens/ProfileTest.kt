/*
 * Drives MainActivity under Robolectric through the You tab and the screens reached from it. Each
 * test seeds a user, role or data through TestSupport and BackendServer before launching, then
 * checks each UI action both on screen and through the backend's JSON API. Every test starts via
 * launch, which signs in and opens the You tab, so each test body begins there. Waits and clicks
 * go through waitFor and open, which find nodes by text and scroll lazy lists when the text is not
 * yet composed. When a wait times out, the semantics tree is printed.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.stubs.BackendServer
import com.ellavio.aisri.stubs.HealthConnectProvider
import com.ellavio.aisri.ui.theme.EllavioThemeState
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The You tab: profile, preferences, mode, sign-out and deletion; More; connected apps and the watch. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Sends an authenticated GET and parses the body, the second element of the pair
     * TestSupport.call returns, so assertions read server state instead of the screen.
     */
    private fun get(path: String, token: String) = JSONObject(TestSupport.call("GET", path, null, token).second)

    /**
     * Signing in must come before the activity starts so the app opens signed in; the exact match
     * on "You" avoids longer labels that merely contain those letters.
     */
    private fun launch(token: String) {
        TestSupport.signIn(token)
        ActivityScenario.launch(MainActivity::class.java)
        open("You", exact = true)
    }

    /**
     * Polls for up to 10 seconds for a matching node, and a successful scroll to one also counts
     * as found. With exact false, "5.0 km" also matches a longer label that contains it. On
     * timeout it prints the unmerged semantics tree and the awaited text, then rethrows, so a
     * failed run shows what was on screen.
     */
    private fun waitFor(text: String, exact: Boolean = false) = try { rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty() || scrollTo(hasText(text, substring = !exact))
    } } catch (e: Throwable) { println(rule.onRoot(useUnmergedTree = true).printToString()); println("WAITED FOR: $text"); throw e }

    /** Lazy lists compose only what is in view: scrolls the outermost one to a matching node, if it holds one. */
    private fun scrollTo(m: SemanticsMatcher) = runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m) }.isSuccess

    /**
     * Uses the default whole-text match, so only nodes whose entire text equals text must vanish.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * performScrollTo is wrapped in runCatching because it throws for a node with no scrollable
     * ancestor; the click still follows.
     */
    private fun open(text: String, exact: Boolean = false) {
        waitFor(text, exact); rule.onNodeWithText(text, substring = !exact).apply { runCatching { performScrollTo() } }
            .performSemanticsAction(SemanticsActions.OnClick)   // a tap by its action: the run button floats over the list's end
    }

    /**
     * Indexes every toggleable node in composition order, so i depends on how many switches
     * precede the wanted one on the current screen.
     */
    private fun toggle(i: Int) = rule.onAllNodes(isToggleable())[i].performScrollTo().performClick()

    @Test
    fun profileShowsStatsSavesBioAndAppliesUnitsThemeWeekStartAndCoachMode() {
        val email = TestSupport.newEmail()
        val token = TestSupport.newUser(email, name = "Pia Profile")
        // 5000 m in 1650 s is a pace of 330 s per km, and the profile is expected to show the
        // distance as "5.0 km".
        TestSupport.call("POST", "/profile/activities/record", JSONObject().put("name", "Morning Run").put("distance_m", 5000)
            .put("moving_time_s", 1650).put("workout_type", "run").put("log_date", LocalDate.now().toString()), token)
        // The role is set before launch; the coach mode steps below depend on it.
        BackendServer.setRole(email, "coach")
        launch(token)
        waitFor("Pia Profile")
        waitFor("5.0 km")

        rule.onNodeWithText("Bio").performTextInput("Trails on weekends")
        open("Save bio")
        waitFor("Bio saved")
        // Reading the profile back from the server proves the bio was stored, not only shown.
        assertEquals("Trails on weekends", get("/profile", token).getString("bio"))

        // The row's label carries the current unit; opening it shows an explanation dialog, which
        // OK closes.
        open("Units · metric (km)")
        waitFor("Distances are shown in kilometres")
        open("OK", exact = true)

        toggle(0)   // Dark theme
        assertTrue(EllavioThemeState.dark)
        toggle(1)   // Week starts on Monday
        // One click leaves weekStartsMonday false, so this switch starts in the on position.
        assertFalse(Session.weekStartsMonday)
        toggle(2)   // Coach mode: the tabs become the coach's
        waitFor("Rankings", exact = true)
        waitFor("Athletes", exact = true)
        assertEquals("coach", Session.mode)
        // The coach bar keeps the Profile: its coach menu shows, and the switch leads back to athlete mode.
        open("You", exact = true)
        waitFor("Coach inbox")
        waitFor("Coach mode")
        // Index 2 is still the coach mode switch on the coach's version of the tab; turning it off
        // brings back the athlete's Plan tab.
        toggle(2)
        waitFor("Plan", exact = true)
        assertEquals("athlete", Session.mode)
    }

    @Test
    fun deleteAccountSignsOutAndTheServerForgetsTheAccount() {
        val email = TestSupport.newEmail()
        launch(TestSupport.newUser(email))
        open("Delete account")
        open("Delete forever")
        waitFor("Sign in to ELLAVIO")
        // After deletion, a login with the same credentials must fail with a 4xx or 5xx code.
        val (code, _) = TestSupport.call("POST", "/auth/login", JSONObject().put("email", email).put("password", TestSupport.PASSWORD))
        assertTrue(code >= 400)
    }

    @Test
    fun logOutReturnsToSignIn() {
        launch(TestSupport.newUser())
        open("Log out")
        waitFor("Sign in to ELLAVIO")
        // Checks that signing out also clears the stored token, not just that the sign-in screen
        // appears.
        assertNull(Session.token)
    }

    @Test
    fun moreOpensEveryFeature() {
        val email = TestSupport.newEmail()
        val token = TestSupport.newUser(email)
        BackendServer.setRole(email, "admin")   // admins also see the watch test
        // The Health Connect provider is reset, then installed into the application context,
        // before the activity launches.
        HealthConnectProvider.reset(); HealthConnectProvider.install(ApplicationProvider.getApplicationContext())
        launch(token)
        open("All features")
        // Each pair is a menu label and a text expected on the screen it opens. The watch test
        // entry is reachable because this user is an admin.
        listOf("Running form" to "Running Form", "Segments" to "GPS segments", "Calendar" to "Calendar", "Race goal" to "Race goal",
            "Rankings" to "Leaderboard", "Challenges" to "Challenges", "Squad" to "Community", "Connected apps" to "Integrations",
            "Import a run" to "Upload activity", "Watch test: planned workout (experimental)" to "Planned-workout support: yes",
        ).forEach { (label, title) ->
            open(label, exact = true)
            // Waiting for the menu to go first matters: several titles, such as "Calendar", equal
            // their labels and would otherwise match on the menu itself.
            waitGone("All features")
            waitFor(title)
            // Waiting for the menu title again after Back keeps the next open from racing the
            // navigation.
            rule.onNodeWithContentDescription("Back").performClick()
            waitFor("All features")
        }
    }

    @Test
    fun connectPagesSayTheProviderIsUnreachableAndDisconnectUnlinks() {
        val email = TestSupport.newEmail()
        val token = TestSupport.newUser(email)
        BackendServer.setConnected(email, "suunto")
        launch(token)
        open("Connected apps")
        waitFor("Integrations")
        // Exactly two whole-text "Connect" buttons are expected because the one linked provider
        // shows Disconnect instead. Substring matching is off, so labels such as "Connected apps"
        // don't count.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Connect", substring = false).fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("Connect", substring = false)[0].performClick()   // Strava's
        waitFor("Authorise ELLAVIO in the browser")
        // The connect button starts a browser intent; Robolectric records it, and its data URI is
        // the login URL.
        val url = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString()
        // The URL must carry the user's server id and the mobile platform flag.
        assertTrue(url.endsWith("/auth/strava/login?user_id=${get("/profile", token).getString("id")}&platform=mobile"))
        // Removing the backend base address turns the absolute URL into a path TestSupport.call
        // can request; the unreachable provider yields a 503 page.
        val (code, page) = TestSupport.call("GET", url.removePrefix(TestSupport.backend()))
        assertEquals(503, code)
        assertTrue(page.contains("can't be reached"))

        open("Disconnect")   // only Suunto is linked
        waitFor("Suunto disconnected.")
        assertFalse(get("/profile", token).getBoolean("suunto_connected"))
    }

    @Test
    fun pairAWatchWithAnIssuedCodeThenUnlinkIt() {
        val token = TestSupport.newUser()
        val code = BackendServer.issueWatchCode("Forerunner 265")
        launch(token)
        open("Connected apps")
        open("Pair with code")
        waitFor("Link your watch")
        rule.onNodeWithContentDescription("watch.code").performTextInput(code)
        open("Link watch", exact = true)
        waitFor("Watch linked to")
        assertTrue(get("/coach-kura/my-watch", token).getBoolean("connected"))
        open("Done", exact = true)

        waitFor("Forerunner 265")
        open("Unlink", exact = true)
        waitFor("Unlink this watch?")
        // Once the dialog is open there are two exact "Unlink" nodes, the row's button and the
        // dialog's confirm; the last one found is taken as the confirm.
        rule.onAllNodesWithText("Unlink", substring = false).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        waitFor("Watch unlinked")
        // The server's link flag, true right after pairing, must now be false.
        assertFalse(get("/coach-kura/my-watch", token).getBoolean("connected"))
    }
}
