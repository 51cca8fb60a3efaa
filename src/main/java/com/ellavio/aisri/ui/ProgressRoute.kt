/*
 * Adapts ProgressScreen into a navigation destination: back pops the held NavHostController, while
 * onNavigate passes any route string the screen emits straight to nav.navigate, pushing it onto
 * the same back stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ProgressScreen

internal class ProgressRoute(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        ProgressScreen(
            onBack = { nav.popBackStack() },
            onNavigate = { route -> nav.navigate(route) }
        )
    }
}
