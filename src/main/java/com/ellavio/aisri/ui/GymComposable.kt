/*
 * Adapts a navigation destination to the gym screen, turning its back and exercise-selection
 * callbacks into navigation calls on the shared controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.GymScreen

class GymComposable(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        GymScreen(
            onBack = { nav.popBackStack() },
            onSelectExercise = { id ->
                nav.navigate("exercise/$id")
            }
        )
    }
}
