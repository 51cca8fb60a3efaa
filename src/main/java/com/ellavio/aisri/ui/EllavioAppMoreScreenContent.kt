/*
 * Composable content for the More screen, using one controller for both of MoreScreen's callbacks:
 * back pops the stack, and a chosen route string is pushed onto it.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ellavio.aisri.ui.screens.MoreScreen

internal class EllavioAppMoreScreenContent(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Both callback objects are built anew on each recomposition and hold only the controller;
        // the scope and entry arguments are not read here.
        MoreScreen(
            EllavioAppMoreScreenOnBack(nav),
            EllavioAppMoreScreenOnNavigate(nav)
        )
    }
}
