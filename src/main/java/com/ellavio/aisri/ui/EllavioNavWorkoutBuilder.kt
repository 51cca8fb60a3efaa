/*
 * Hosts the workout builder screen as a navigation destination.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.WorkoutBuilderScreen

internal class EllavioNavWorkoutBuilder(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) =
        WorkoutBuilderScreen(onBack = { nav.popBackStack() }, onDone = { nav.popBackStack() })
}
