/*
 * Hosts the approvals screen as a navigation destination, wiring its back action to pop the shared
 * controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ApprovalsScreen

internal class ApprovalsRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Back returns to the previous entry on the stack.
        ApprovalsScreen(
            onBack = { nav.popBackStack() }
        )
    }
}
