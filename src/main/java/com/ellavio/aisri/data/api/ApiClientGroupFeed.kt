/*
 * Fetches the group feed with the caller's token and maps its JSON into a GroupFeed holding the
 * group, the club list, this week's totals and the activity items. A failed request or an
 * unparseable body gives null instead of a feed.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

suspend fun groupFeedIo(token: String?): GroupFeed? {
    // runCatching turns both a failed request and a body that is not a JSON object into null, so
    // callers cannot tell the two apart.
    val j = runCatching { JSONObject(ApiClient.request("GET", "/profile/group-feed", null, token)) }.getOrNull() ?: return null
    // A null object gives no ClubInfo; a missing id or name becomes an empty string and a missing
    // member_count becomes 0.
    fun ci(o: JSONObject?): ClubInfo? = o?.let { ClubInfo(it.optString("id"), it.optString("name"), it.optStringOrNull("coach_name"), it.optInt("member_count")) }
    val clubs = j.optJSONArray("clubs")?.let { a -> (0 until a.length()).mapNotNull { ci(a.getJSONObject(it)) } } ?: emptyList()
    val group = ci(j.optJSONObject("group"))
    // my_week stays null when it is absent, while absent fields inside it read as 0.
    val myWeek = j.optJSONObject("my_week")?.let { GroupWeek(it.optInt("runs"), it.optDouble("km", 0.0), it.optInt("time_min"), it.optDouble("elevation_m", 0.0)) }
    // Each feed entry is read with getJSONObject, outside the runCatching.
    val feed = j.optJSONArray("feed")?.let { a ->
        (0 until a.length()).map { val o = a.getJSONObject(it); GroupFeedItem(
            o.optLong("activity_id"), o.optString("athlete_name"), o.optString("athlete_initials"),
            o.optBoolean("is_me", false), o.optString("name"), o.optString("date"),
            o.optDouble("distance_km", 0.0), o.optDouble("duration_min", 0.0), o.optStringOrNull("pace"),
            o.optDoubleOrNull("avg_hr"), o.optInt("kudos_count"), o.optInt("comment_count"), o.optBoolean("my_kudo", false),
            o.optStringOrNull("polyline"), o.optStringOrNull("avatar_url"),
        ) }
    } ?: emptyList()
    return GroupFeed(group, clubs, myWeek, feed)
}
