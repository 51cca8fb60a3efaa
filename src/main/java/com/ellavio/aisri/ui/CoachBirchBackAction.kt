/*
 * Back callback that pops one destination off the navigation stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class CoachBirchBackAction(private val nav: NavHostController) : Function0<Unit> {
  override operator fun invoke() {
    nav.popBackStack()
  }
}
