/*
 * Shows the activity detail screen for a back-stack entry, with back popping the navigation stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ActivityDetailScreen

internal class ActivityDetailArgsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or "id", or non-numeric text such as "abc", gives null instead of
        // throwing, while "42" gives 42.
        val id = entry.arguments?.getString("id")?.toLongOrNull()
        ActivityDetailScreen(
            activityId = id,
            onBack = { nav.popBackStack() },
        )
    }
}
