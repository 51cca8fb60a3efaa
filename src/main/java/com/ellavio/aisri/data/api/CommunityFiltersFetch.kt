/*
 * Loads the three community filter option lists, returning all three empty if the request or JSON
 * parsing fails.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal suspend fun communityFiltersIo(token: String?): CommunityFilters {
    val j = runCatching { JSONObject(ApiClient.request("GET", "/community/filters", null, token)) }.getOrNull()
        ?: return CommunityFilters(emptyList(), emptyList(), emptyList())
    // Reads one array by key as strings, and a missing key yields an empty list.
    fun arr(key: String): List<String> {
        val a = j.optJSONArray(key) ?: return emptyList()
        return buildList { for (i in 0 until a.length()) add(a.optString(i)) }
    }
    return CommunityFilters(arr("genders"), arr("age_bands"), arr("countries"))
}
