/*
 * Completes a discover-list follow toggle: it sends the follow request with the session token and
 * sets the following state to the server's flag, r.first.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.DiscoverAthlete

internal class DiscoverFollowToggle(
    private val prev: Boolean,
    private val athlete: DiscoverAthlete,
    private val followingState: MutableState<Boolean>,
) {
    /**
     * prev is the following value from before the caller's optimistic flip, kept only for the
     * rollback.
     */
    suspend operator fun invoke() {
        val r = Session.token?.let { ApiClient.followAthlete(it, athlete.userId) }
        // Without a session the optimistic toggle is rolled back.
        if (r != null) followingState.value = r.first else followingState.value = prev
    }
}
