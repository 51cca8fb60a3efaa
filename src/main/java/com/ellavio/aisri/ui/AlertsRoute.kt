/*
 * Renders the alerts screen as a destination, and its back action pops the held controller's
 * stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.AlertsScreen

internal class AlertsRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The Boolean returned by popBackStack is ignored.
        AlertsScreen(onBack = { nav.popBackStack() })
    }
}
