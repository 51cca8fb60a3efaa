/*
 * Adapts PaceCheckScreen into a navigation destination: back and done both pop the held
 * NavHostController, so completing a pace check or leaving it returns to the previous entry.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.PaceCheckScreen

internal class PaceCheckRoute(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        PaceCheckScreen(
            onBack = { nav.popBackStack() },
            onDone = { nav.popBackStack() }
        )
    }
}
