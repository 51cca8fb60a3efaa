/*
 * Click handler that flips a shared expanded flag each time it runs.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SplitsToggleClick(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
