/*
 * Shows the insight screen for the pillar named in the route's arguments, with a back action that
 * pops the stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.InsightScreen

internal class InsightComposable(private val nav: NavHostController) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
    // The screen receives null when the entry has no arguments or no "pillar" string.
    InsightScreen(it.arguments?.getString("pillar"), InsightBackAction(nav))
  }
}
