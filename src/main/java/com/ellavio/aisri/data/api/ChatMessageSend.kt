package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Send one chat message with the recent history; returns the reply, or null on failure. */
suspend fun ApiClient.chatMessageIo(history: List<Pair<String, String>>, message: String, token: String): String? = withContext(Dispatchers.IO) {
    val hist = JSONArray()
    // Only the last 12 (role, content) pairs are sent, keeping their order.
    for ((role, content) in history.takeLast(12)) hist.put(JSONObject().put("role", role).put("content", content))
    val payload = JSONObject().put("message", message).put("persona", "kura").put("history", hist)
    // Any request or parse exception becomes a null reply, the same as a missing "reply".
    runCatching {
        val o = JSONObject(ApiClient.request("POST", "/chat/message", payload, token))
        o.optStringOrNull("reply")
    }.getOrNull()
}
