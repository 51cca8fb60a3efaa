/*
 * Shows the activity history screen and turns its back, open and upload actions into navigation
 * calls.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.ActivityHistoryScreen

internal class ActivityHistoryRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ActivityHistoryScreen(
            onBack = { nav.popBackStack() },
            onOpen = { id -> nav.navigate("activity_detail/$id") },
            onUpload = { nav.navigate("upload") },
        )
    }
}
