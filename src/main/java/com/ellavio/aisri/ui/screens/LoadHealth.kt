/*
 * Loads home metrics into a Compose state, leaving it unchanged if the request fails.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.HomeMetrics

internal suspend fun loadHealth(tok: String, health: MutableState<HomeMetrics?>) {
    runCatching {
        // The callback writes any value it receives, then the returned payload replaces it.
        val payload = ApiClient.homeMetrics(tok) { health.value = it }
        health.value = payload
    }
}
