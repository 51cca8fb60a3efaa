/*
 * Text-change handler that forwards each new body text untrimmed; PostNewThread trims it on
 * submit.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class SetNewThreadBody(private val bodyState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        setNewThreadBody(bodyState, it)
    }
}
