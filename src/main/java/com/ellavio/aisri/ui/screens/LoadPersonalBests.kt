/*
 * Loads personal bests into Compose state; any failure leaves the previous list in place.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.PersonalBest

internal suspend fun loadPersonalBests(tok: String, pbs: MutableState<List<PersonalBest>>) {
    // Filtering runs before take(3), so entries without a time never use up the three slots.
    runCatching { pbs.value = ApiClient.personalBests(tok).filter { it.time != null }.take(3) }
}
