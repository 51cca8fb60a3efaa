/*
 * A reusable no-argument callback that pops the given controller's back stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

class PopBackStackAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
