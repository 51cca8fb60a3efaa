/*
 * Callback that expands the map by setting the shared expanded flag to true.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowMapAction(private val mapExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        mapExpanded.value = true
    }
}
