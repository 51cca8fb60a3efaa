/*
 * Shows the challenge detail screen for a back stack entry, passing the entry's "id" argument, and
 * pops the back stack when the screen signals back.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.ChallengeDetailScreen

internal class ChallengeDetailRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // The id stays null, not empty, when the entry has no arguments or no "id" string.
        ChallengeDetailScreen(
            id = e.arguments?.getString("id"),
            onBack = { nav.popBackStack() }
        )
    }
}
