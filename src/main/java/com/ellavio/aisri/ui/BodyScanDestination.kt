/*
 * Shows the body scan screen as a navigation destination, with its back action popping the nav
 * stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.BodyScanScreen

class BodyScanDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The scope and entry go unused, so the screen takes no route arguments.
        BodyScanScreen(onBack = { nav.popBackStack() })
    }
}
