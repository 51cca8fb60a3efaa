/*
 * Click handler that writes its fixed level value into the shared selection state.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectRunningLevelAction(
  private val value: String,
  private val levelState: MutableState<String?>
) : Function0<Unit> {
  override operator fun invoke() {
    levelState.value = value
  }
}
