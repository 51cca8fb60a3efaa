/*
 * Adapts a navigation destination to the exercise screen. The muscle id comes from the back stack
 * entry's arguments, and going back is handed to the controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ExerciseScreen

class ExerciseComposable(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // muscleId is null when the entry has no arguments or no "id" string.
        ExerciseScreen(
            muscleId = backStackEntry.arguments?.getString("id"),
            onBack = { nav.popBackStack() }
        )
    }
}
