/*
 * Shows the health import screen as a navigation destination, with its back action popping the nav
 * stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.HealthImportScreen

class HealthImportDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The scope and entry are unused, so no route arguments reach the screen.
        HealthImportScreen(onBack = { nav.popBackStack() })
    }
}
