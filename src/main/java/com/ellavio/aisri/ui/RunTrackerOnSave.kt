/*
 * Save callback that opens save_run. Its options pop the run entry first, so pressing back from
 * save_run skips the tracker.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class RunTrackerOnSave(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        nav.navigate("save_run", RunTrackerOnSaveOptions)
    }

}
