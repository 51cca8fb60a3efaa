/*
 * Renders the coach inbox destination, wiring its back callback to a stack pop and its
 * open-athlete callback to a push of athlete_performance.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachInboxScreen

internal class CoachInboxRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Fresh callback objects are built on every invocation.
        CoachInboxScreen(
            onBack = CoachInboxBack(nav),
            onOpenAthlete = CoachInboxToAthletePerformance(nav)
        )
    }
}
