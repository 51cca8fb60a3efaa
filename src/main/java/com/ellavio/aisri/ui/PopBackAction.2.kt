package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class PopBackAction(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        // Pops one entry; the Boolean saying whether anything popped is ignored.
        nav.popBackStack()
    }

}
