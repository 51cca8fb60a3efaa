/*
 * Hosts the coach invite screen as a destination whose exits both pop the back stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachInviteScreen

internal class CoachInviteRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A finished invite leaves exactly like back, removing this entry.
        CoachInviteScreen(onBack = { nav.popBackStack() }, onInvited = { nav.popBackStack() })
    }
}
