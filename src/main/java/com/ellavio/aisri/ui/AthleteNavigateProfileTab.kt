/*
 * A no-argument callback that switches the tab controller to the Profile tab, applying that tab's
 * pop, single-top and restore options.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class AthleteNavigateProfileTab(
    private val tabNav: NavHostController
) : () -> Unit {
    override fun invoke() {
        tabNav.navigate(Tab.Profile.route, AthleteTabProfileNavOptions(tabNav))
    }
}
