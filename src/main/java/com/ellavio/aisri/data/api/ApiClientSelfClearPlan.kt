package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the saved plan for a day. */
suspend fun ApiClient.selfClearPlanIo(date: String, token: String): Boolean =
    withContext(Dispatchers.IO) {
        // Any exception becomes false, so callers cannot tell failure causes apart.
        try { request("DELETE", "/profile/plan/$date", token = token); true } catch (_: Throwable) { false }
    }
