/*
 * Copies each edit of the new-comment text field into its state.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class NewCommentChange(
    private val newCState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        newCState.value = it
    }
}
