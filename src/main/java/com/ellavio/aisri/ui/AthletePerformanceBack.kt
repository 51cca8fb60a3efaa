/*
 * Back action that pops the top destination off the back stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class AthletePerformanceBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
