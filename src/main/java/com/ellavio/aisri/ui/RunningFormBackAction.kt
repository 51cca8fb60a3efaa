/*
 * Function object that pops the navigation back stack when invoked.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class RunningFormBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
