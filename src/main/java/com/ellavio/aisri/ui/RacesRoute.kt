/*
 * Shows the races screen and pops the back stack when it signals back. Neither the back stack
 * entry nor the animation scope is read.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.RacesScreen

internal class RacesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RacesScreen(onBack = { nav.popBackStack() })
    }
}
