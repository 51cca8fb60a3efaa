/*
 * Renders RunTrackerScreen with only a save callback. RunTrackerOnSave opens save_run and removes
 * the run entry, and no back callback is wired here.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.RunTrackerScreen

internal class RunTrackerDestination(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        RunTrackerScreen(RunTrackerOnSave(nav))

}
