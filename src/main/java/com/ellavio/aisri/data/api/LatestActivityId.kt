package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** We only need the id off the newest activity. */
internal suspend fun latestActivityIdIo(token: String): Long? =
    withContext(Dispatchers.IO) { ApiClient.activitiesList(token, 1).firstOrNull()?.id }
