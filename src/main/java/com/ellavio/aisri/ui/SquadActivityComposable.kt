package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.SquadActivityScreen

internal class SquadActivityComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  /**
   * Renders squad activity; the route takes no arguments, so the entry is unused.
   */
  override operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    sourceInformation(composer,
        "C410@22836L52:EllavioNav.kt#nb7e0x")
    // Tracing runs only while a trace is in progress; keep start and end paired around the screen
    // call.
    if (isTraceInProgress()) {
      traceEventStart(-492299587, changed, -1,
          "com.ellavio.aisri.ui.EllavioApp.<anonymous>.<anonymous>.<anonymous> (EllavioNav.kt:410)")
    }
    SquadActivityScreen(SquadActivityBackAction(nav), composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
