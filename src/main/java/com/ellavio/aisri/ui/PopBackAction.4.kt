package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class PopBackAction(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        // The result is ignored; with nothing to pop, the call returns false.
        nav.popBackStack()
    }
}
