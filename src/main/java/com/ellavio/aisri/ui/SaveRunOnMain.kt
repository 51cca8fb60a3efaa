/*
 * Main callback for SaveRunScreen that navigates to the main route using SaveRunOnMainOptions.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class SaveRunOnMain(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        nav.navigate("main", SaveRunOnMainOptions)
    }

}
