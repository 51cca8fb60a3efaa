/*
 * Fetches notes on the IO dispatcher and maps each entry of `notes` to a CoachNote. A missing
 * array yields an empty list, while a body that is not JSON throws to the caller.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** GET /coach-kura/my-notes */
suspend fun coachNotesIo(token: String): List<CoachNote> = withContext(Dispatchers.IO) {
    val body = ApiClient.request("GET", "/coach-kura/my-notes", null, token)
    val arr = JSONObject(body).optJSONArray("notes") ?: return@withContext emptyList()
    val out = mutableListOf<CoachNote>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Absent fields become "" and seen becomes false, per org.json defaults.
        out += CoachNote(
            coachName = o.optString("coach_name"),
            persona = o.optString("persona"),
            message = o.optString("message"),
            seen = o.optBoolean("seen"),
            createdAt = o.optString("created_at"),
        )
    }
    out
}
