/*
 * Opens the workout builder with a null workout id, unlike the edit route, which passes the
 * entry's "id" argument. Back and creation both pop the back stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.workouts.WorkoutBuilderScreen

internal class NewWorkoutRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WorkoutBuilderScreen(
            workoutId = null,
            onBack = { nav.popBackStack() },
            onCreated = { nav.popBackStack() }
        )
    }
}
