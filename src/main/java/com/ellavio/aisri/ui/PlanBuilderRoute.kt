/*
 * Hosts the plan-builder screen and returns to the previous destination by popping the back stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.PlanBuilderScreen

internal class PlanBuilderRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Finishing and backing out both pop, so they lead to the same screen.
        PlanBuilderScreen(
            onBack = { nav.popBackStack() },
            onDone = { nav.popBackStack() },
        )
    }
}
