/*
 * Shows the "followers" list for the user id taken from the entry's "id" argument, and pops the
 * back stack on back.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.FollowListScreen

internal class FollowersRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // A missing argument becomes an empty string rather than null.
        val uid = e.arguments?.getString("id") ?: ""
        // The same uid goes in as both the first and the third argument.
        FollowListScreen(uid, "followers", uid) { nav.popBackStack() }
    }
}
