/*
 * Text-change handler that stores mileage input cut to three characters, so "12345" becomes "123".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SetWeeklyMileageAction(
  private val mileageState: MutableState<String>
) : Function1<String, Unit> {
  override fun invoke(it: String) {
    mileageState.value = it.take(3)
  }
}
