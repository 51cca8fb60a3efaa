/*
 * Shows the Strava-connected screen as a navigation destination, with back popping the stack and
 * two actions pushing follow-up screens.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.StravaConnectedScreen

class StravaConnectedDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StravaConnectedScreen(
            onBack        = { nav.popBackStack() },
            onOpenHealthImport = { nav.navigate("health_import") },
            onOpenWatchPair = { nav.navigate("watch_setup") }
        )
    }
}
