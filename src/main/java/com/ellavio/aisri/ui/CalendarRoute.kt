/*
 * Adapts the calendar screen into a navigation destination and turns its callbacks into
 * NavHostController moves: back pops the stack, while choosing a day, an activity or the builder
 * pushes a route.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CalendarScreen

/** Calendar route. */
internal class CalendarRoute(private val nav: NavHostController)
    : @Composable (androidx.compose.animation.AnimatedContentScope,
                   androidx.navigation.NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // Each date or hash is added to the route as a path segment exactly as its string form
        // gives it.
        CalendarScreen(
            onBack = { nav.popBackStack() },
            onDay = { date -> nav.navigate("workout_day/$date") },
            onActivity = { hash -> nav.navigate("activity_detail/$hash") },
            onBuildWorkout = { nav.navigate("workout_builder") }
        )
    }
}
