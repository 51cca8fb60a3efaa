/*
 * Callback that writes each chosen value into the breath state, replacing any earlier one.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SetBreathAction(private val breath: MutableState<Int?>) : (Int) -> Unit {
    override fun invoke(value: Int) { breath.value = value }
}
