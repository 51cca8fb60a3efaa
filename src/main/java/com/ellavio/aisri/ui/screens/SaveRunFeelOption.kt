/*
 * Click handler that stores its option index `i` as the selected feel.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SaveRunFeelOption(
    private val i: Int,
    private val feel: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        feel.value = i
    }
}
