/*
 * Wraps popping the controller's back stack as a plain no-argument callback.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

class PopBackAction(
    private val nav: NavHostController
) : () -> Unit {

    override fun invoke() {
        nav.popBackStack()
    }
}
