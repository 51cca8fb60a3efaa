/*
 * A function object usable as a navigation exit transition that returns ExitTransition.None for
 * any entry, so the leaving destination disappears without animation.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

internal object AthleteNavExitNone : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    override fun invoke(
        scope: AnimatedContentTransitionScope<NavBackStackEntry>
    ): ExitTransition = ExitTransition.None
}
