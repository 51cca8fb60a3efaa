/*
 * Shows a segment's detail screen for the id carried in the route, with a back action built on the
 * same controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.SegmentDetailScreen

internal class SegmentDetailComposable(private val nav: NavHostController) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
    // Without arguments the id falls back to 0L; Bundle.getLong also yields 0 when "id" is absent.
    SegmentDetailScreen(e.arguments?.getLong("id") ?: 0L, SegmentDetailBackAction(nav))
  }
}
