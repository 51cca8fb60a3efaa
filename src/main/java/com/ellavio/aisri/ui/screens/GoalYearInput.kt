/*
 * Text-change handler that keeps at most four characters for the year, so "20245" becomes "2024".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class GoalYearInput(
    private val year: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        year.value = it.take(4)
    }
}
