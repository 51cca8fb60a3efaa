/*
 * Retry handler: clears the failure flag, then increments the retry counter on every call.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

internal class RetryAction(
    private val failed: MutableState<Boolean>,
    private val retry: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        failed.value = false; retry.value++
    }
}
