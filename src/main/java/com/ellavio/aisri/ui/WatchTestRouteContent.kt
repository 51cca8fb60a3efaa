/*
 * Renders the watch test destination with one callback, back, which pops the stack through a
 * WatchTestBack built from the same controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.WatchTestScreen

internal class WatchTestRouteContent(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WatchTestScreen(onBack = WatchTestBack(nav))
    }
}
