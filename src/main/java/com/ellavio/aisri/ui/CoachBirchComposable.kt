package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachConsoleScreen

/** Coach Console screen for the second coach. */
internal class CoachBirchComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  /**
   * Ignores the back stack entry's arguments; the coach shown is fixed by this class.
   */
  override operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry, composer: Composer, changed: Int) {
    sourceInformation(composer,
        "C406@22565L76:EllavioNav.kt#nb7e0x")
    // Tracing runs only while a trace is in progress; keep start and end paired around the screen
    // call.
    if (isTraceInProgress()) {
      traceEventStart(-1098074369, changed, -1,
          "com.ellavio.aisri.ui.EllavioApp.<anonymous>.<anonymous>.<anonymous> (EllavioNav.kt:406)")
    }
    // The display name is a fixed literal, so each coach has its own destination class.
    CoachConsoleScreen(CoachBirchBackAction(nav), "Coach Birch", composer, 48)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
