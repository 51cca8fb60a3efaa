/*
 * Back callback for the squad activity screen that pops the current destination.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class SquadActivityBackAction(private val nav: NavHostController) : Function0<Unit> {
  override operator fun invoke() {
    nav.popBackStack()
  }
}
