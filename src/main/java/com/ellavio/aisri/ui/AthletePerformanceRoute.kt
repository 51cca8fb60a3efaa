/*
 * Renders the athlete performance screen, and its back action pops the controller held by the
 * route.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.AthletePerformanceScreen

internal class AthletePerformanceRoute(private val nav: NavHostController) {
    /**
     * Needs an AnimatedContentScope receiver, such as a destination's animated content provides.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AthletePerformanceScreen(onBack = { nav.popBackStack() })
    }
}
