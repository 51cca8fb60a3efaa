package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAthletesScreen

/**
 * Both callbacks pop this destination. The Boolean from popBackStack is dropped, so on an empty
 * stack nothing happens.
 */
internal class CoachAthletesRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        CoachAthletesScreen(
            onBack = { nav.popBackStack() },
            onOpenAthlete = { nav.popBackStack() }
        )
    }
}
