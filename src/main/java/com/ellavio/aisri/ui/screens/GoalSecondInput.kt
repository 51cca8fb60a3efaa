/*
 * Text-change handler that keeps at most two characters for the second, so "305" becomes "30".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class GoalSecondInput(
    private val second: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        second.value = it.take(2)
    }
}
