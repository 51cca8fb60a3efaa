/*
 * Navigation destination content that shows the coach screen, with its back action wired to pop
 * the back stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachScreen

/**
 * Its type matches a destination's composable lambda, so an instance can be passed in its place.
 */
class CoachComposable(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        CoachScreen(onBack = { nav.popBackStack() })
}
