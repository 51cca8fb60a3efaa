package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachAthleteActivitiesScreen

internal class CoachAthleteActivitiesComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  /**
   * Renders the athlete activities list; the route takes no arguments, so the entry is unused.
   */
  override operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    sourceInformation(composer,
        "C413@22987L179:EllavioNav.kt#nb7e0x")
    // Tracing runs only while a trace is in progress; keep start and end paired.
    if (isTraceInProgress()) {
      traceEventStart(-189412196, changed, -1,
          "com.ellavio.aisri.ui.EllavioApp.<anonymous>.<anonymous>.<anonymous> (EllavioNav.kt:413)")
    }
    // Back pops this entry, while selecting an activity pushes its detail route on top of this
    // entry.
    CoachAthleteActivitiesScreen(CoachAthleteActivitiesBackAction(nav),
        OpenCoachActivityDetailAction(nav), composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
