/*
 * Pushes the fixed workout_builder route onto the navigation stack when invoked.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class OpenWorkoutBuilderAction(private val nav: NavHostController) : Function0<Unit> {
  override operator fun invoke() {
    nav.navigate("workout_builder")
  }
}
