/*
 * Renders RunStartScreen with two callbacks over one controller. RunStartOnRun opens the run route
 * and removes run_start, while RunStartOnBack pops the current entry.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.RunStartScreen

internal class RunStartDestination(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        RunStartScreen(RunStartOnRun(nav), RunStartOnBack(nav))

}
