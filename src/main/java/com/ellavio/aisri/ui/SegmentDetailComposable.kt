package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.SegmentDetailScreen

/**
 * Destination body for the segment detail route; back navigation from the screen pops the top back
 * stack entry.
 */
internal class SegmentDetailComposable(private val nav: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry, composer: Composer, changed: Int) {
    sourceInformation(composer,
        "C400@22257L144:EllavioNav.kt#nb7e0x")
    // Trace start and end are each emitted only while a trace is in progress and must stay paired
    // around the screen call.
    if (isTraceInProgress()) {
      traceEventStart(-1703849151, changed, -1,
          "com.ellavio.aisri.ui.EllavioApp.<anonymous>.<anonymous>.<anonymous> (EllavioNav.kt:400)")
    }
    // A missing argument bundle or missing "id" key yields 0L, so the screen gets 0 rather than
    // failing.
    SegmentDetailScreen(e.arguments?.getLong("id") ?:
        0L, SegmentDetailBackAction(nav), composer, 0)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
