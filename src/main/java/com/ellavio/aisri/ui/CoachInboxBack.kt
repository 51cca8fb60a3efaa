/*
 * Back action for the coach inbox; pops the top back stack destination.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class CoachInboxBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
