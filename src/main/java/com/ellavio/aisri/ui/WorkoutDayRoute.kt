/*
 * Shows the plan day for the date argument, which may be null. Starting the day stores the pinned
 * log date in RecordedRun and opens run_start. Logging a strength session builds a strength_log
 * route from the log date, the session type and its minutes.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellavio.aisri.data.RecordedRun
import com.ellavio.aisri.data.WorkoutDayLogic
import com.ellavio.aisri.ui.screens.WorkoutDetailScreen
import java.time.LocalDate

/** Plan-day overview; starting the day opens run_start. */
internal class WorkoutDayRoute(private val nav: NavHostController)
    : @Composable (androidx.compose.animation.AnimatedContentScope,
                   androidx.navigation.NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        val date = entry.arguments?.getString("date")
            // popUpTo("main") without inclusive keeps main on the stack, so backing out of
            // run_start lands on main rather than this day. The pinned date is stored even when it
            // is null.
            WorkoutDetailScreen(
            onBack = { nav.popBackStack() },
            onStart = {
                RecordedRun.plannedLogDate = WorkoutDayLogic.pinnedLogDate(date)
                nav.navigate("run_start") { popUpTo("main") }
            },
            date = date,
            onOpenExercise = { id -> nav.navigate("exercise/$id") },
            onLogSession = { type, stMin ->
            // No pinned log date: log the strength session for today.
            val logDate = WorkoutDayLogic.pinnedLogDate(date) ?: LocalDate.now().toString()
            nav.navigate("strength_log/$logDate/$type/$stMin")
                }
        )
    }
}
