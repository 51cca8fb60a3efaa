/*
 * Callback object that pops one entry off the navigation back stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

class BuilderBack(private val nav: NavHostController) : () -> Unit { override fun invoke() { nav.popBackStack() } }
