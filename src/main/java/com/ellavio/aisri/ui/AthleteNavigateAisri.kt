/*
 * A no-argument callback that pushes the "aisri" route onto the root navigation controller.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class AthleteNavigateAisri(
    private val rootNav: NavHostController
) : () -> Unit {
    override fun invoke() {
        rootNav.navigate("aisri")
    }
}
