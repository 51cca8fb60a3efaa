/*
 * Callback that writes each chosen value into the rpe state, replacing any earlier one.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SetRpeAction(private val rpe: MutableState<Int?>) : (Int) -> Unit {
    override fun invoke(value: Int) { rpe.value = value }
}
