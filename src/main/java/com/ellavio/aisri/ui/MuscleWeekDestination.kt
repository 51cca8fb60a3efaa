/*
 * Renders MuscleWeekScreen for its navigation entry. The screen's only callback is a
 * MuscleWeekBack built from this same controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.MuscleWeekScreen

internal class MuscleWeekDestination(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        MuscleWeekScreen(MuscleWeekBack(nav))

}
