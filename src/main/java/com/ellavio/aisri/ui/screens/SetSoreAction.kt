/*
 * Callback that writes each chosen value into the sore state, replacing any earlier one.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SetSoreAction(private val sore: MutableState<Int?>) : (Int) -> Unit {
    override fun invoke(value: Int) { sore.value = value }
}
