/*
 * Function object that pushes the "running_form" destination onto the navigation stack when
 * invoked.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class RunningFormOpenAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("running_form")
    }
}
