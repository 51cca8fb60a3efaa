/*
 * A function object usable as a navigation enter transition that returns EnterTransition.None for
 * any entry, so the destination appears without animation.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

internal object AthleteNavEnterNone : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(
        scope: AnimatedContentTransitionScope<NavBackStackEntry>
    ): EnterTransition = EnterTransition.None
}
