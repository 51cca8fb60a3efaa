/*
 * Back callback for SaveRunScreen that pops the current entry off the stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class SaveRunOnBack(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        nav.popBackStack()
    }

}
