/*
 * Shows the activity detail screen for a back-stack entry, with back popping the navigation stack,
 * exactly as ActivityDetailArgsRoute does.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ActivityDetailScreen

internal class ActivityDetailRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent "id" or non-numeric text such as "7x" yields null, while "7" yields 7L.
        val id = entry.arguments?.getString("id")?.toLongOrNull()
        ActivityDetailScreen(
            activityId = id,
            onBack = { nav.popBackStack() },
        )
    }
}
