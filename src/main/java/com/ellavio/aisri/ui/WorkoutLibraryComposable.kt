/*
 * Destination content for the workout library that maps its three actions to navigation: back
 * pops, opening a template pushes its workout_template route with the given id, and create pushes
 * the new-workout builder.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.workouts.WorkoutLibraryScreen

class WorkoutLibraryComposable(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        WorkoutLibraryScreen(
            onBack = { nav.popBackStack() },
            onOpen = { id -> nav.navigate("workout_template/$id") },
            onCreate = { nav.navigate("workout_builder_new") },
        )
}
