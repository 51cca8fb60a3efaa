package com.ellavio.aisri.data.api

import org.json.JSONArray
import org.json.JSONObject

suspend fun inboxIo(limit: Int, token: String): Inbox {
    // A failure (server down and nothing cached) is thrown, so the inbox can show it with a retry.
    val j = JSONObject(ApiClient.request("GET", "/profile/inbox?limit=$limit", null, token))
    val arr = j.optJSONArray("events") ?: JSONArray()
    val events = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        InboxEvent(o.optString("id"), o.optString("type"), o.optString("title"), o.optStringOrNull("body"), o.optString("created_at"), o.optBoolean("read", false), o.optStringOrNull("deep_link"))
    }
    // Without "unread_count", only unread events within this page of limit are counted.
    return Inbox(events, j.optInt("unread_count", events.count { !it.read }))
}
