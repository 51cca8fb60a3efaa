/*
 * Adapts ThreeMonthReviewScreen into a navigation destination: back pops the held
 * NavHostController, and opening a metric pushes a route built from that metric's key.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ThreeMonthReviewScreen

internal class ThreeMonthReviewRoute(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        ThreeMonthReviewScreen(
            onBack = { nav.popBackStack() },
            onOpenMetric = { key -> nav.navigate("metric/$key") }
        )
    }
}
