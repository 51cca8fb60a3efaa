package com.ellavio.aisri.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.TestSupport
import com.ellavio.aisri.ui.screens.ProgressScreen
import com.ellavio.aisri.ui.theme.EllavioTheme
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The progress screen (top bar and charts) draws a run the server holds. */
@RunWith(RobolectricTestRunner::class)
class ProgressScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun weeklyVolumeChartShowsTheRunOnTheServer() {
        val token = TestSupport.newUser()
        TestSupport.call("POST", "/profile/activities/record", JSONObject().put("name", "Tempo")
            .put("distance_m", 8400).put("moving_time_s", 2700).put("log_date", LocalDate.now().minusDays(1).toString()), token)
        TestSupport.signIn(token)
        // The progress route is not in the navigation graph yet, so the screen is shown in the app's activity directly.
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent { EllavioTheme { ProgressScreen(onBack = {}) } }
        }
        rule.onNodeWithText("Progress").assertExists()
        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText("Volume").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("8 km", substring = true).assertExists()
    }
}
