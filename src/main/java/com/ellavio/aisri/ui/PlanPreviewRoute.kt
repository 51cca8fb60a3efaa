package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.PlanPreviewScreen

/**
 * Activating behaves the same as back: it pops this entry and returns to whichever screen opened
 * the preview.
 */
internal class PlanPreviewRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        PlanPreviewScreen(
            onBack = { nav.popBackStack() },
            onActivate = { nav.popBackStack() },
        )
    }
}
