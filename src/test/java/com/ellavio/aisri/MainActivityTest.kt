/*
 * Starts MainActivity under Robolectric and checks that it reaches the resumed state once Compose
 * has settled.
 */
package com.ellavio.aisri

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndShowsItsFirstScreen() {
        // Lets pending composition and main-thread work finish before the state is read.
        rule.waitForIdle()
        assertEquals(Lifecycle.State.RESUMED, rule.activity.lifecycle.currentState)
    }
}
