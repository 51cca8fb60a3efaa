/*
 * A no-argument callback that pushes the "run_start" route onto the root navigation controller.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class AthleteScaffoldRunStart(
    private val rootNav: NavHostController
) : () -> Unit {
    override fun invoke() {
        rootNav.navigate("run_start")
    }
}
