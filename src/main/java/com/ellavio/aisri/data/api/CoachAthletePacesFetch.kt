/*
 * Fetches one athlete's pace data on the IO dispatcher, returning null if the request or JSON
 * parse fails, then builds zone and race-equivalent lists in server order and hands the whole
 * object to parsePaceTable.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetch one athlete's pace zones, race equivalents and pace table; null if the request fails. */
suspend fun ApiClient.coachAthletePacesIo(athleteId: String, token: String): CoachPaces? = withContext(Dispatchers.IO) {
    val o = runCatching {
        JSONObject(ApiClient.request("GET", "/coach/athletes/$athleteId/paces", null, token))
    }.getOrNull() ?: return@withContext null
    val zones = mutableListOf<PaceZone>()
    val za = o.optJSONArray("zones")
    // Missing arrays leave their lists empty, and missing string fields inside an element become
    // empty strings through optString.
    if (za != null) for (i in 0 until za.length()) {
        val z = za.getJSONObject(i)
        zones.add(PaceZone(z.optString("key"), z.optString("label"), z.optString("desc"), z.optString("pace")))
    }
    val eq = mutableListOf<RaceEquivalent>()
    val ea = o.optJSONArray("equivalents")
    if (ea != null) for (i in 0 until ea.length()) {
        val e = ea.getJSONObject(i); eq.add(RaceEquivalent(e.optString("label"), e.optString("time")))
    }
    CoachPaces(o.optDoubleOrNull("vdot"), zones, eq, ApiClient.parsePaceTable(o))
}
