/*
 * Hosts the time-trial screen for a navigation destination; back pops the current entry, and
 * neither scope nor entry is read.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.TimeTrialScreen

internal class TimeTrialRoute(private val nav: NavHostController) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        TimeTrialScreen(onBack = { nav.popBackStack() })
    }
}
