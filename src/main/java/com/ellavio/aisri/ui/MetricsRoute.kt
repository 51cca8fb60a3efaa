/*
 * Shows the metrics screen. Its only input here is a trailing lambda that pops the back stack, and
 * neither the entry nor the animation scope is read.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.MetricsScreen

internal class MetricsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MetricsScreen { nav.popBackStack() }
    }
}
