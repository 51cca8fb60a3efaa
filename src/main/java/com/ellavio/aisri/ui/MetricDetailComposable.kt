/*
 * Adapts the metric detail destination to its screen, passing the route's metric key and a back
 * action.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.MetricDetailScreen

class MetricDetailComposable(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle or "key" falls back to "fitness".
        val key = backStackEntry.arguments?.getString("key") ?: "fitness"

        MetricDetailScreen(
            metricKey = key,
            onBack = { nav.popBackStack() }
        )
    }
}
