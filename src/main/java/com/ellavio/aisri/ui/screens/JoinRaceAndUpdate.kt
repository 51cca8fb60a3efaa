/*
 * Sends a join request for one race, writes the outcome into the caller's race list state, then
 * clears the joining marker. The list is never mutated in place: a new list replaces items.value,
 * with only the entries whose id matches r.id copied.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Race

private suspend fun joinRaceAndUpdate(
    tok: String,
    r: Race,
    items: MutableState<List<Race>?>,
    joiningId: MutableState<String?>
) {
    // The result's first is used as goingByMe and its second as goingCount, so (true, 5) turns a
    // card showing 4 going into 5 going, marked as mine.
    runCatching { ApiClient.joinRace(tok, r.id) }
        .onSuccess { res ->
            val next = items.value
            // A null list is left as it is on either path.
            if (next != null) {
                items.value = next.map { cur ->
                    if (cur.id == r.id) {
                        cur.copy(
                            goingCount = res.second,
                            goingByMe = res.first
                        )
                    } else {
                        cur
                    }
                }
            }
        }
        .onFailure {
            // Restore the race's going state from before the request.
            val next = items.value
            if (next != null) {
                items.value = next.map { cur ->
                    if (cur.id == r.id) {
                        cur.copy(
                            goingCount = r.goingCount,
                            goingByMe = r.goingByMe
                        )
                    } else {
                        cur
                    }
                }
            }
        }
    // Cleared after both success and failure, so the joining marker never stays set.
    joiningId.value = null
}
