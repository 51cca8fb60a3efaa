/*
 * Wraps the race goal screen as a navigation destination whose only callback pops the back stack;
 * the scope and entry arguments are not used.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.RaceGoalScreen

internal class RaceGoalRoute(private val nav: NavHostController) : @Composable (androidx.compose.animation.AnimatedContentScope, androidx.navigation.NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: androidx.compose.animation.AnimatedContentScope, entry: androidx.navigation.NavBackStackEntry) {
        RaceGoalScreen(onBack = { nav.popBackStack() })
    }
}
