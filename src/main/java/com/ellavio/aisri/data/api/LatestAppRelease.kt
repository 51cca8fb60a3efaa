/*
 * Fetches the latest Android release without a token; any failure in the request or the parsing
 * yields null instead of an exception.
 */
package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.AppRelease
import com.ellavio.aisri.data.AppUpdateLogic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun latestAppReleaseIo(): AppRelease? = withContext(Dispatchers.IO) {
    runCatching { AppUpdateLogic.parse(ApiClient.request("GET", "/app/latest?platform=android", null, null)) }.getOrNull()
}
