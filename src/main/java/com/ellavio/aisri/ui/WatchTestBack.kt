/*
 * Back action for the watch test screen; pops the top destination.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class WatchTestBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
