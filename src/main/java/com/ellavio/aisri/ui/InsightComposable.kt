package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.InsightScreen

internal class InsightComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  /**
   * Renders the insight destination for the pillar named in the route arguments.
   */
  override operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    sourceInformation(composer,
        "C204@10147L90:EllavioNav.kt#nb7e0x")
    // Tracing runs only while a trace is in progress; keep start and end paired.
    if (isTraceInProgress()) {
      traceEventStart(-159168113, changed, -1,
          "com.ellavio.aisri.ui.EllavioApp.<anonymous>.<anonymous>.<anonymous> (EllavioNav.kt:204)")
    }
    // pillar stays nullable: a missing bundle or key passes null, not a default value.
    InsightScreen(it.arguments?.getString("pillar"), InsightBackAction(nav), composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
