package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAthletesScreen

/**
 * Back pops this destination; the Boolean from popBackStack is dropped, so on an empty stack
 * nothing happens. An athlete tapped (selected in CoachAthleteSel) opens their performance.
 */
internal class CoachAthletesRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        CoachAthletesScreen(
            onBack = { nav.popBackStack() },
            onOpenAthlete = { nav.navigate("athlete_performance") }
        )
    }
}
