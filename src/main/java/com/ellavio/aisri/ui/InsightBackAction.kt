/*
 * Back callback for the insight screen that pops the navigation stack.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class InsightBackAction(private val nav: NavHostController) : Function0<Unit> {
  override operator fun invoke() {
    nav.popBackStack()
  }
}
