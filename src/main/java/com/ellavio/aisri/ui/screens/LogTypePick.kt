/*
 * Stores each picked type in `type` as given, with no filtering or toggling.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class LogTypePick(private val type: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        type.value = it
    }
}
