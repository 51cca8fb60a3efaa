/*
 * Shows the workout detail screen and turns its four actions into navigation calls.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.WorkoutDetailScreen
import java.time.LocalDate

internal class WorkoutDetailRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        WorkoutDetailScreen(
            onBack = { nav.popBackStack() },
            onStart = {
                com.ellavio.aisri.data.RecordedRun.plannedLogDate = null
                nav.navigate("run_start") { popUpTo("main") }
            },
            onOpenExercise = { name -> nav.navigate("exercise/$name") },
            onLogSession = { trainer, day -> nav.navigate("strength_log/${LocalDate.now()}/$trainer/$day") },
        )
    }
}
