/*
 * Shows the training days screen as a navigation destination, where both back and completion pop
 * the nav stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.TrainingDaysScreen

class TrainingDaysDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Completing returns to the previous entry the same way back does, so no result is handed
        // back.
        TrainingDaysScreen(
            onBack = { nav.popBackStack() },
            onComplete = { nav.popBackStack() },
        )
    }
}
