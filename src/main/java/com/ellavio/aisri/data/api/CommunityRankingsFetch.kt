/*
 * Fetches rankings for a tab with optional filters, falling back to an empty list, no own rank and
 * the requested tab on any request or parse failure.
 */
package com.ellavio.aisri.data.api

import java.net.URLEncoder

import org.json.JSONObject

internal suspend fun communityRankingsIo(
    tab: String,
    distance: String?,
    gender: String?,
    ageBand: String?,
    country: String?,
    token: String?,
): CommunityRankings {
    // Null filters are omitted, and only age band and country are URL-encoded.
    val qs = buildString {
        append("?tab=$tab")
        if (distance != null) append("&distance=$distance")
        if (gender != null) append("&gender=$gender")
        if (ageBand != null) append("&age_band=${URLEncoder.encode(ageBand, "UTF-8")}")
        if (country != null) append("&country=${URLEncoder.encode(country, "UTF-8")}")
    }
    val j = runCatching { JSONObject(ApiClient.request("GET", "/community/rankings$qs", null, token)) }.getOrNull()
        ?: return CommunityRankings(emptyList(), null, tab)
    // Entries come from "rankings", else "entries", and with neither the list stays empty.
    val arr = j.optJSONArray("rankings") ?: j.optJSONArray("entries")
    val list = buildList {
        if (arr != null) for (i in 0 until arr.length()) add(ApiClient.parseRankEntry(arr.getJSONObject(i)))
    }
    val me = j.optJSONObject("my_rank")?.let(ApiClient::parseRankEntry)
    // The response's tab wins, and the requested tab is the fallback.
    return CommunityRankings(list, me, j.optString("tab", tab))
}
