/*
 * Builds a destination that composes NotificationPermissionAsk first and then MainScaffold,
 * handing this route's NavHostController to the scaffold as rootNav so the scaffold can navigate
 * on that controller.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.push.NotificationPermissionAsk

internal class MainScaffoldRoute(
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        NotificationPermissionAsk()
        MainScaffold(rootNav = nav)
    }
}
