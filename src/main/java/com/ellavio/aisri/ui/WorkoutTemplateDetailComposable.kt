package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.workouts.WorkoutTemplateDetailScreen

class WorkoutTemplateDetailComposable(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    /**
     * A missing "id" argument becomes an empty string, so the screen always gets a String, never
     * null.
     */
    @Composable override fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) =
        WorkoutTemplateDetailScreen(
            id = e.arguments?.getString("id") ?: "",
            onBack = { nav.popBackStack() },
            // Editing opens the builder for this template id
            onEdit = { wid -> nav.navigate("workout_builder_edit/$wid") },
            // Opens the template's detail again, replacing the current detail entry on the back stack
            onOpenRoute = { wid -> nav.navigate("workout_template/$wid") { popUpTo("workout_template/{id}") { inclusive = true } } },
        )
}
