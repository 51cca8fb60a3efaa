/*
 * Drives the app's sign-up, e-mail verification, intake, sign-in, password reset and
 * session-expiry flows through MainActivity under Robolectric. It checks both what the Compose
 * screens show and what the server reports. Each test starts the backend in the @Before hook,
 * launches the activity itself, and steps through screens with small helpers that wait for visible
 * text and click or type by label. Server-side checks go through TestSupport.call, whose pair
 * holds the HTTP status and the body. Session.token is read directly to tell whether the app holds
 * a session.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.TestSupport.PASSWORD
import com.ellavio.aisri.data.PendingIntake
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.IntakeAnswers
import com.ellavio.aisri.stubs.BackendServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Create an account, verify e-mail, intake, log in, forgot/reset password, log out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AuthTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario starts, so each test
     * launches MainActivity itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun backend() {
        TestSupport.backend()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Matches by substring and only counts nodes, so it returns false instead of failing when the
     * text is absent; waitFor polls it for up to ten seconds.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shows(text) }

    /**
     * Returns TestSupport.call's pair: first is the HTTP status, second the body text.
     */
    private fun login(email: String, password: String = PASSWORD) =
        TestSupport.call("POST", "/auth/login", JSONObject().put("email", email).put("password", password))

    /** The server's /profile/today says whether the account still owes its intake answers. */
    private fun needsIntake(email: String): Boolean {
        // Logs in afresh on every call to get a token, so each poll inside a waitUntil makes two
        // requests.
        val token = JSONObject(login(email).second).getString("access_token")
        // A missing needs_intake field reads as true, so the waits below keep polling until the
        // server explicitly answers false.
        return JSONObject(TestSupport.call("GET", "/profile/today", token = token).second).optBoolean("needs_intake", true)
    }

    private fun signUp(email: String) {
        click("New here? Create an account")
        type("Name", "Ada Runner")
        type("Email", email)
        type("Password", PASSWORD)
        click("Create account")
        // Leaves the app on the verification screen, which the tests continue from.
        waitFor("Verify your email")
    }

    private fun signIn(email: String, password: String = PASSWORD) {
        // Waits for the login title first because the previous step may still be navigating.
        waitFor("Sign in to ELLAVIO")
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }

    /** Signed in: the login screen is gone and the session holds a token the server accepts. */
    private fun waitSignedIn() {
        // Both conditions are needed: the token can be set before the login screen leaves, and the
        // screen leaving says nothing about whether a session exists.
        rule.waitUntil(10_000) { Session.token != null && !shows("Sign in to ELLAVIO") }
        // A 200 from /profile shows the stored token is one the server accepts, not just any
        // non-null value.
        assertEquals(200, TestSupport.call("GET", "/profile", token = Session.token).first)
    }

    @Test
    fun createAccountThenVerifyEmailThenIntake() {
        val email = TestSupport.newEmail("signup")
        launch()
        signUp(email)
        // The test expects login to succeed right after sign-up, while the app still shows the
        // verification screen.
        assertEquals(200, login(email).first)
        waitFor("Skip for now")
        click("Skip for now")
        waitFor("Let's set up your training")
    }

    @Test
    fun intakeAnswersReachTheServerAfterSignIn() {
        val email = TestSupport.newEmail("intake")
        launch()
        signUp(email)
        waitFor("Skip for now")
        click("Skip for now")
        waitFor("Let's set up your training")
        click("Advanced")
        click("Marathon")
        // Several nodes show "Tue", so the first match is tapped.
        rule.onAllNodesWithText("Tue")[0].performClick()
        click("Knee pain")
        click("Start training")
        // No session yet: the answers wait in PendingIntake and go up once this account signs in.
        signIn(email)
        waitSignedIn()
        // Passes only once the server reports the intake done, which proves the answers were
        // uploaded after sign-in.
        rule.waitUntil(10_000) { !needsIntake(email) }
    }

    @Test
    fun answersHeldBeforeSignUpAreSentAfterSignIn() {
        // Session is initialised with the application context before PendingIntake.save runs,
        // ahead of any activity launch.
        Session.init(ApplicationProvider.getApplicationContext())
        PendingIntake.save(IntakeAnswers("gt3y", "marathon", listOf("tue"), emptyList(), emptyList(), "", false))
        val email = TestSupport.newEmail("held")
        launch()
        signUp(email)
        // Back leaves the verification screen so the sign-in link can be reached.
        rule.onNodeWithContentDescription("Back").performClick()
        click("Already have an account? Sign in")
        signIn(email)
        waitSignedIn()
        rule.waitUntil(10_000) { !needsIntake(email) }
    }

    @Test
    fun logInRefusesEmptyFieldsAndShowsTheServersMessageForAWrongPassword() {
        val email = TestSupport.newEmail("login")
        TestSupport.newUser(email)
        launch()
        waitFor("Sign in to ELLAVIO")
        // Both fields are still empty, so this tap must not start a sign-in; the absence of
        // "Signing in" checks that.
        click("Sign in")
        assertFalse(shows("Signing in"))
        signIn(email, "wrong-password")
        waitFor("Incorrect email or password")
        assertTrue(shows("Sign in to ELLAVIO"))
        assertNull(Session.token)
        // performTextInput appends, so the wrong password is cleared before the right one is
        // typed; the email field keeps its text.
        rule.onNodeWithText("Password").performTextClearance()
        type("Password", PASSWORD)
        click("Sign in")
        waitSignedIn()
    }

    @Test
    fun forgotAndResetPasswordThenLogInWithTheNewOne() {
        val email = TestSupport.newEmail("reset")
        TestSupport.newUser(email)
        launch()
        waitFor("Sign in to ELLAVIO")
        click("Forgot password?")
        type("Email", email)
        click("Send reset link")
        waitFor("Paste the reset code")
        // The reset token is taken straight from BackendServer instead of an e-mail; the !! fails
        // the test if none was issued for this address.
        type("Reset code from email", BackendServer.lastResetToken(email)!!)
        type("New password", "fresh-pass-9")
        type("Confirm password", "fresh-pass-9")
        // More than one node shows this text; the last match is tapped.
        rule.onAllNodesWithText("Reset password").onLast().performClick()
        signIn(email, "fresh-pass-9")
        waitSignedIn()
        // The old password is now refused with 400.
        assertEquals(400, login(email, PASSWORD).first)
    }

    @Test
    fun aSessionTheServerNoLongerAcceptsLandsOnLoginWithTheSessionCleared() {
        val email = TestSupport.newEmail("expired")
        val token = TestSupport.newUser(email)
        // The token is stored before launch, so the app opens already signed in.
        TestSupport.signIn(token)
        launch()
        rule.waitForIdle()
        // A password reset elsewhere revokes every session of the account.
        TestSupport.call("POST", "/auth/forgot-password", JSONObject().put("email", email))
        TestSupport.call("POST", "/auth/reset-password",
            JSONObject().put("token", BackendServer.lastResetToken(email)).put("password", "other-pass-1"))
        // A request with the revoked token; runCatching swallows its failure, and the app must
        // react to the rejection by showing the expiry message and clearing Session.
        runBlocking { runCatching { ApiClient.profile(token) } }
        waitFor("Your session expired")
        assertTrue(shows("Sign in to ELLAVIO"))
        assertNull(Session.token)
    }
}
