/*
 * Renders LogHrvScreen for its navigation entry. Both callbacks it passes, LogHrvBack and
 * LogHrvDone, share this controller and pop the current entry.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.LogHrvScreen

internal class LogHrvDestination(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        LogHrvScreen(LogHrvBack(nav), LogHrvDone(nav))

}
