package com.ellavio.aisri.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.data.Session
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The root graph and the tab scaffold, driven through MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NavGraphTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun loggedOutStartsAtLogin() {
        TestSupport.backend()
        Session.init(ApplicationProvider.getApplicationContext())
        Session.clear()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Sign in to ELLAVIO").assertIsDisplayed()
    }
}
