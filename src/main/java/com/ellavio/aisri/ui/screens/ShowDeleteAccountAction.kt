/*
 * Sets the shared showDeleteAccount flag to true, the same flag ProfileDeleteAccountTask clears
 * after a successful deletion.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowDeleteAccountAction(
    private val showDeleteAccount: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDeleteAccount.value = true
    }
}
