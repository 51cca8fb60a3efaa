/*
 * Hosts the coach day-edit screen and turns its three callbacks into moves on the shared
 * controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachDayEditScreen

internal class EllavioNavCoachDayEdit(private val nav: NavHostController) {
    /**
     * Opening an activity pushes a route with the id in its path, e.g. id 42 gives
     * coach_activity_detail/42, while back and opening a workout both just pop.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) =
        CoachDayEditScreen(
        onBack = { nav.popBackStack() },
        onOpenActivity = { id -> nav.navigate("coach_activity_detail/$id") },
        onOpenWorkout = { nav.popBackStack() },
    )
}
