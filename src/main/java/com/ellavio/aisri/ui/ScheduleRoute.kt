/*
 * Adapts ScheduleScreen into a navigation destination whose single back callback pops the held
 * NavHostController, returning to the entry below it on the stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ScheduleScreen

internal class ScheduleRoute(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        ScheduleScreen(onBack = { nav.popBackStack() })
    }
}
