/*
 * Shows the squad activity screen, whose only navigation hook is a back action that pops one
 * destination off the shared stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.SquadActivityScreen

internal class SquadActivityComposable(private val nav: NavHostController) {
  @Composable
  operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
    SquadActivityScreen(SquadActivityBackAction(nav))
  }
}
