/*
 * Destination content for the records screen: back pops the current entry, and upload pushes the
 * upload route on top, so Back from upload returns here.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.RecordsScreen

class RecordsComposable(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        RecordsScreen(onBack = { nav.popBackStack() }, onUpload = { nav.navigate("upload") })
}
