/*
 * Renders SaveRunScreen with two callbacks. SaveRunOnBack pops the current entry, and
 * SaveRunOnMain opens main after clearing the old main entry and everything above it.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.SaveRunScreen

internal class SaveRunDestination(private val nav: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) =
        SaveRunScreen(SaveRunOnBack(nav), SaveRunOnMain(nav))

}
