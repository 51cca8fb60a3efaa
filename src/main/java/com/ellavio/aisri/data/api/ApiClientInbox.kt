package com.ellavio.aisri.data.api

import org.json.JSONArray
import org.json.JSONObject

suspend fun inboxIo(limit: Int, token: String): Inbox {
    // Any failure returns an empty inbox with zero unread, never an exception.
    val j = runCatching { JSONObject(ApiClient.request("GET", "/profile/inbox?limit=$limit", null, token)) }.getOrNull() ?: return Inbox(emptyList(), 0)
    val arr = j.optJSONArray("events") ?: JSONArray()
    val events = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        InboxEvent(o.optString("id"), o.optString("type"), o.optString("title"), o.optStringOrNull("body"), o.optString("created_at"), o.optBoolean("read", false), o.optStringOrNull("deep_link"))
    }
    // Without "unread_count", only unread events within this page of limit are counted.
    return Inbox(events, j.optInt("unread_count", events.count { !it.read }))
}
