/*
 * A callback that pushes whatever route string it receives onto the given controller.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class EllavioAppMoreScreenOnNavigate(
    private val nav: NavHostController
) : (String) -> Unit {
    override fun invoke(route: String) {
        nav.navigate(route)
    }
}
