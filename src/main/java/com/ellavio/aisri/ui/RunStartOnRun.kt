/*
 * Run callback for RunStartScreen that navigates to the run route.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class RunStartOnRun(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        // RunStartOnRunOptions removes run_start, so pressing back from run skips it.
        nav.navigate("run", RunStartOnRunOptions)
    }

}
