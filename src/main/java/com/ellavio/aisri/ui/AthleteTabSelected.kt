/*
 * A tab-selection callback that navigates the tab controller to the chosen tab's route with
 * save-and-restore tab options.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class AthleteTabSelected(
    private val tabNav: NavHostController
) : (Tab) -> Unit {
    override fun invoke(tab: Tab) {
        tabNav.navigate(tab.route, AthleteTabNavOptions(tabNav))
    }
}
