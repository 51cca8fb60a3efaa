/*
 * Shows the team screen, where back pops the stack and opening an athlete pushes the athlete
 * performance destination.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.TeamScreen

internal class TeamRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The athlete_performance route string must match a registered destination, or navigate
        // throws.
        TeamScreen(
            onBack = { nav.popBackStack() },
            onOpenAthlete = { nav.navigate("athlete_performance") }
        )
    }
}
