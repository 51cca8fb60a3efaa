/*
 * Fetches the user profile into Compose state and caches its avatar URL in the session; if the
 * fetch throws, neither is updated.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.UserProfile

/** Profile for the avatar; caches its URL in the session. */
internal suspend fun loadProfile(
    tok: String,
    profileState: MutableState<UserProfile?>
) {
    runCatching {
        // A profile passed to this callback appears at once, before the final result replaces it.
        val p = ApiClient.profile(tok) {
            profileState.value = it
        }
        profileState.value = p
        // Reads back from the state, so a null profile also clears the cached avatar.
        Session.cachedAvatar = profileState.value?.avatarUrl
    }
}
