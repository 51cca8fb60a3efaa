package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

/**
 * Pops one entry and discards the result, so an empty stack is not reported.
 */
internal class PopBackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
