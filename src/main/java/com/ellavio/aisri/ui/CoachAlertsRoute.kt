/*
 * Renders the coach alerts screen as a destination whose back action pops the controller's back
 * stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAlertsScreen

internal class CoachAlertsRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The screen gets no callback other than back.
        CoachAlertsScreen(onBack = { nav.popBackStack() })
    }
}
