package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun groupFeedIo(token: String?): GroupFeed? {
    // Any request failure or non-JSON body yields null instead of throwing.
    val j = runCatching { JSONObject(ApiClient.request("GET", "/profile/group-feed", null, token)) }.getOrNull() ?: return null
    // Missing id or name become empty strings, and a missing member_count becomes 0.
    fun ci(o: JSONObject?): ClubInfo? = o?.let { ClubInfo(it.optString("id"), it.optString("name"), it.optStringOrNull("coach_name"), it.optInt("member_count")) }
    val clubs = j.optJSONArray("clubs")?.let { a -> (0 until a.length()).mapNotNull { ci(a.getJSONObject(it)) } } ?: emptyList()
    val group = ci(j.optJSONObject("group"))
    // Absent "my_week" leaves it null; absent counts inside it become 0.
    val myWeek = j.optJSONObject("my_week")?.let { GroupWeek(it.optInt("runs"), it.optDouble("km", 0.0), it.optInt("time_min"), it.optDouble("elevation_m", 0.0)) }
    // A missing "feed" array gives an empty list, as "clubs" does.
    val feed = j.optJSONArray("feed")?.let { a ->
        (0 until a.length()).map { val it2 = a.getJSONObject(it); GroupFeedItem(
            it2.optLong("activity_id"), it2.optString("athlete_name"), it2.optString("athlete_initials"),
            it2.optBoolean("is_me", false), it2.optString("name"), it2.optString("date"),
            it2.optDouble("distance_km", 0.0), it2.optDouble("duration_min", 0.0), it2.optStringOrNull("pace"),
            it2.optDoubleOrNull("avg_hr"), it2.optInt("kudos_count"), it2.optInt("comment_count"), it2.optBoolean("my_kudo", false),
            it2.optStringOrNull("polyline"), it2.optStringOrNull("avatar_url"),
        ) }
    } ?: emptyList()
    return GroupFeed(group, clubs, myWeek, feed)
}
