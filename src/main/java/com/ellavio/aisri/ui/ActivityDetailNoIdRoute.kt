/*
 * Shows the activity detail screen with no activity id, so it always receives null, and back pops
 * the navigation stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ActivityDetailScreen

internal class ActivityDetailNoIdRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The entry's arguments are never read here.
        ActivityDetailScreen(
            activityId = null,
            onBack = { nav.popBackStack() },
        )
    }
}
