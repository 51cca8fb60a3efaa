/*
 * Adapts a navigation destination to the chat screen, which leaves in one of two ways: popping
 * back, or pushing the run-start route.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.KuraChatScreen

class KuraChatComposable(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        KuraChatScreen(
            onBack = { nav.popBackStack() },
            onStartRun = { nav.navigate("run_start") }
        )
    }
}
