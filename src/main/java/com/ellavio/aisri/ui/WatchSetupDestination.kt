/*
 * Shows the watch setup screen as a navigation destination, where both back and done pop the nav
 * stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.WatchSetupScreen

class WatchSetupDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Finishing returns to the previous entry the same way back does, so no result is handed
        // back.
        WatchSetupScreen(
            onBack     = { nav.popBackStack() },
            onDone = { nav.popBackStack() }
        )
    }
}
