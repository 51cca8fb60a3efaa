/*
 * Text-change handler that keeps at most two characters for the month, so "123" becomes "12".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class GoalMonthInput(
    private val month: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        month.value = it.take(2)
    }
}
