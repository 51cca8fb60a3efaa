/*
 * Writes a (score, label) pair into two Compose states, the score before the label, so observers
 * see both values.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Update the readiness score and label state.
 */
internal class ReadinessCallback(
    private val readinessState: MutableState<Int>,
    private val readyLabelState: MutableState<String>
) : (Pair<Int, String>) -> Unit {
    override fun invoke(p: Pair<Int, String>) {
        readinessState.value = p.first
        readyLabelState.value = p.second
    }
}
