/*
 * A no-argument back callback that pops the top entry off the given controller's back stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class EllavioAppMoreScreenOnBack(
    private val nav: NavHostController
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
