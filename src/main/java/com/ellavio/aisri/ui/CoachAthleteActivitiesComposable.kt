/*
 * Shows the athlete activities screen with two navigation callbacks: one pops the stack, and the
 * other opens an activity's detail route by id.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAthleteActivitiesScreen

internal class CoachAthleteActivitiesComposable(private val nav: NavHostController) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
    // Both actions wrap the same controller, so back and detail navigation act on one stack.
    CoachAthleteActivitiesScreen(CoachAthleteActivitiesBackAction(nav),
        OpenCoachActivityDetailAction(nav))
  }
}
