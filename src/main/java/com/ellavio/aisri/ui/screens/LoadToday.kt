/*
 * Loads today's payload into a state. Callback data appears first, then the returned payload
 * overwrites it, and errors are swallowed.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.TodayPayload

internal suspend fun loadToday(tok: String, today: MutableState<TodayPayload?>) {
    runCatching {
        val payload = ApiClient.today(tok) { today.value = it }
        today.value = payload
    }
}
