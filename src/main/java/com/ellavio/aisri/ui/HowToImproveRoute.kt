/*
 * Adapts HowToImproveScreen into a navigation destination whose only callback, back, pops the held
 * NavHostController to return to the entry beneath it on the stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.HowToImproveScreen

internal class HowToImproveRoute(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        HowToImproveScreen(onBack = { nav.popBackStack() })
    }
}
