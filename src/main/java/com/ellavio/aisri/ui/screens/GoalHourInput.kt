/*
 * Text-change handler that keeps only the first character for the hour, so "07" becomes "0".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class GoalHourInput(
    private val hour: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        hour.value = it.take(1)
    }
}
