/*
 * Sends one chat message to the coach endpoint on the IO dispatcher and turns the JSON reply into
 * a KuraChatReply holding the reply text, an optional workout and a list of suggestion strings.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun kuraChatIo(message: String, token: String): ApiClient.KuraChatReply = withContext(Dispatchers.IO) {
    val response = ApiClient.request("POST", "/coach-kura/chat", JSONObject().put("message", message), token)
    val json = JSONObject(response)
    // When the reply has no workout object, all three workout fields come out null.
    val workout = json.optJSONObject("workout")
    val suggestions = mutableListOf<String>()
    val suggestionsJson = json.optJSONArray("suggestions")
    // A missing suggestions array leaves the list empty rather than failing.
    if (suggestionsJson != null) {
        for (index in 0 until suggestionsJson.length()) {
            suggestions += suggestionsJson.getString(index)
        }
    }
    ApiClient.KuraChatReply(
        reply          = json.optString("reply"),
        workoutLabel   = workout?.optStringOrNull("label"),
        workoutZone    = workout?.optStringOrNull("zone"),
        workoutDuration  = workout?.optIntOrNull("duration_min"),
        suggestions    = suggestions,
    )
}
