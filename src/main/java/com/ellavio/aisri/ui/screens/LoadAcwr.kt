/*
 * Fetches the ACWR value into Compose state; any failure leaves the previous value unchanged.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun loadAcwr(tok: String, acwr: MutableState<Double?>) {
    runCatching { acwr.value = ApiClient.acwr(tok) }
}
