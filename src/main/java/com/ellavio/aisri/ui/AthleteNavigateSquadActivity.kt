/*
 * A no-argument callback that pushes the "squad_activity" route onto the root navigation
 * controller.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class AthleteNavigateSquadActivity(
    private val rootNav: NavHostController
) : () -> Unit {
    override fun invoke() {
        rootNav.navigate("squad_activity")
    }
}
