/*
 * Text-change handler that keeps at most two characters for the day, so "123" becomes "12".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class GoalDayInput(
    private val day: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        day.value = it.take(2)
    }
}
