/*
 * Shows the challenge list and pops the back stack on back. Opening a challenge pushes a detail
 * route built from that challenge's id.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.ChallengesScreen

internal class ChallengesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An id of 7 navigates to "challenge_detail/7"; the id goes into the route string
        // unescaped.
        ChallengesScreen(
            onBack = { nav.popBackStack() },
            onOpen = { id -> nav.navigate("challenge_detail/$id") }
        )
    }
}
