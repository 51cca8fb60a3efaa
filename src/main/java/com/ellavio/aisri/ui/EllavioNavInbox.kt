/*
 * Hosts the inbox screen and hands an opened item's link to inboxNavigate once the inbox has left
 * the back stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.InboxScreen

internal class EllavioNavInbox(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry,
    ) =
        InboxScreen(onBack = { nav.popBackStack() },
        onOpen = { link -> nav.popBackStack(); inboxNavigate(nav, link) })
}
