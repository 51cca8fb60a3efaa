/*
 * Hands a valid cached body to onCached first, then always fetches from the network and returns
 * that result.
 */
package com.ellavio.aisri.data.api

internal fun <T : Any> cacheFirst(
    path: String,
    onCached: ((T) -> Unit)?,
    parse: (String) -> T,
    net: () -> String,
): T {
    var cachedParsed: T? = null
    if (onCached != null) {
        val cachedRaw = ApiCache.get(path)
        if (cachedRaw != null && ApiClient.cacheStillValid(path, cachedRaw)) {
            // A cached body that fails to parse is skipped; failures of net or of the final parse
            // are not caught.
            cachedParsed = runCatching { parse(cachedRaw) }.getOrNull()
            if (cachedParsed != null) onCached(cachedParsed)
        }
    }
    val networkRaw = net()
    return parse(networkRaw)
}
