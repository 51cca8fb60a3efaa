/*
 * A no-argument callback that switches the tab controller to the Plan tab, applying that tab's
 * pop, single-top and restore options.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class AthleteNavigatePlanTab(
    private val tabNav: NavHostController
) : () -> Unit {
    override fun invoke() {
        tabNav.navigate(Tab.Plan.route, AthleteTabPlanNavOptions(tabNav))
    }
}
