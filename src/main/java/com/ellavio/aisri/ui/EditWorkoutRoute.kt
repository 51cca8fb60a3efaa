/*
 * Opens the workout builder on the workout named by the entry's "id" argument, which is null if
 * absent. The route returns to the previous screen on back or on creation.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.workouts.WorkoutBuilderScreen

internal class EditWorkoutRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // Both callbacks pop the back stack, so finishing and cancelling leave the builder the
        // same way.
        WorkoutBuilderScreen(
            workoutId = e.arguments?.getString("id"),
            onBack = { nav.popBackStack() },
            onCreated = { nav.popBackStack() }
        )
    }
}
