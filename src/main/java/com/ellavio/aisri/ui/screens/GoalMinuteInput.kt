/*
 * Text-change handler that keeps at most two characters for the minute, so "595" becomes "59".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class GoalMinuteInput(
    private val minute: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        minute.value = it.take(2)
    }
}
