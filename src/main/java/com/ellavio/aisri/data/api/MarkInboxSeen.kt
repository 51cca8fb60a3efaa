package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Mark the inbox as seen (/profile/inbox/seen); false on any failure. */
internal suspend fun markInboxSeenIo(token: String): Boolean =
    withContext(Dispatchers.IO) { runCatching { ApiClient.request("POST", "/profile/inbox/seen", JSONObject(), token); true }.getOrDefault(false) }
