/*
 * Done callback for LogHrvScreen; like LogHrvBack, it pops the current entry off the stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class LogHrvDone(private val nav: NavHostController) : () -> Unit {

    override fun invoke() {
        nav.popBackStack()
    }

}
