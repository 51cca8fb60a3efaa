/*
 * Callback that writes each chosen value into the legs state, replacing any earlier one.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SetLegsAction(private val legs: MutableState<Int?>) : (Int) -> Unit {
    override fun invoke(value: Int) { legs.value = value }
}
