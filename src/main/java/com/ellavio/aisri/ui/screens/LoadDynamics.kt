/*
 * The callback and the returned value both write 90-day dynamics into the state. runCatching
 * discards failures, so the state keeps its last value.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Dynamics

/** Load run dynamics. Never throws. */
suspend fun loadDynamics(tok: String, dyn: MutableState<Dynamics?>) {
    runCatching { dyn.value = ApiClient.dynamics(tok, 90) { dyn.value = it } }
}
