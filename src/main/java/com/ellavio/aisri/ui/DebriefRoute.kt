/*
 * Hosts the debrief screen, popping the stack on back and pushing the "pace_check" destination
 * when the pace check is opened.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.DebriefScreen

internal class DebriefRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Navigating keeps this debrief entry below the new one.
        DebriefScreen(
            onBack = { nav.popBackStack() },
            onOpenPaceCheck = { nav.navigate("pace_check") },
        )
    }
}
