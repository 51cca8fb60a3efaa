/*
 * Back callback for LogHrvScreen that pops the current entry off the back stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class LogHrvBack(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        nav.popBackStack()
    }

}
