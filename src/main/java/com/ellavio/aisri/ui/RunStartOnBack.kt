/*
 * Back callback for RunStartScreen that pops the current entry off the stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class RunStartOnBack(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        nav.popBackStack()
    }

}
