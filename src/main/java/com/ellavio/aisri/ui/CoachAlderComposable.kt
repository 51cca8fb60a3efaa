/*
 * Renders the Coach Console labelled "Coach Alder", giving it a back action that pops the
 * navigation stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachConsoleScreen

/** Coach Console screen for the first coach. */
internal class CoachAlderComposable(private val nav: NavHostController) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
    // A new back action is built on each recomposition; it holds only the controller.
    CoachConsoleScreen(CoachAlderBackAction(nav), "Coach Alder")
  }
}
