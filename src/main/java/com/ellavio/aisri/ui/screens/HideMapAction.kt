/*
 * Callback that collapses the map by setting the shared expanded flag to false.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class HideMapAction(private val mapExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        mapExpanded.value = false
    }
}
