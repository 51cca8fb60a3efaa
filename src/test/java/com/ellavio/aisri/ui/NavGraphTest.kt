/*
 * Launches MainActivity against the test backend with a signed-out, an athlete and a coach
 * session, and checks the first screen each one shows and what every bottom-bar tab opens. waitFor
 * polls for up to ten seconds until some node contains the text. tab clicks only the node that
 * both has the label and has the Tab role, so the same word shown elsewhere on screen is not
 * clicked instead.
 */
package com.ellavio.aisri.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.stubs.BackendServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The root graph and the tab scaffold, driven through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NavGraphTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        // Substring matching lets headings with extra text around them still count.
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps the bottom-bar item labelled [label], then waits for [shows] on the screen it opens. */
    private fun tab(label: String, shows: String) {
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        waitFor(shows)
    }

    @Test
    fun loggedOutStartsAtLogin() {
        // The backend is started and the stored session cleared before launch, so the app has no
        // token and opens at sign-in.
        TestSupport.backend()
        Session.init(ApplicationProvider.getApplicationContext())
        Session.clear()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Sign in to ELLAVIO")
    }

    @Test
    fun loggedInShowsTheAthleteTabsAndEachTabItsScreen() {
        TestSupport.signIn(TestSupport.newUser())
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("TODAY'S SESSION")
        tab("Plan", "Your plan")
        tab("Metrics", "Vitals")
        tab("Compete", "Share something with your squad")
        tab("You", "YOUR TRAINING")
        tab("Home", "TODAY'S SESSION")
    }

    @Test
    fun coachModeShowsTheCoachTabs() {
        val email = TestSupport.newEmail("coach")
        val token = TestSupport.newUser(email, name = "Cora Coach")
        // The role is changed on the server after the account is made and before the session is
        // stored, so the app starts in coach mode.
        BackendServer.setRole(email, "coach")
        TestSupport.signIn(token, mode = "coach")
        ActivityScenario.launch(MainActivity::class.java)
        // "0 ATHLETES" fits a new coach account, since no athlete has been linked to it.
        waitFor("0 ATHLETES")
        tab("Community", "Share something with your squad")
        tab("Rankings", "COMMUNITY RANKING")
        tab("Inbox", "Nothing new.")
        tab("Coach Kura", "TODAY'S SESSION")
        // Ending on Athletes checks that tapping back to the first tab shows its screen again.
        tab("Athletes", "0 ATHLETES")
    }
}
