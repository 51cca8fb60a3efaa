/*
 * Loads the athlete's pace zones on the IO dispatcher and turns the JSON into a PaceZones value.
 * Zones follow the fixed order list below. Goal fields come from the root object, and race pace
 * comes from the nested pace_zones object. The whole root object is passed to parsePaceTable.
 */
package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.paceZonesIo(token: String): PaceZones = withContext(Dispatchers.IO) {
    val o = JSONObject(request("GET", "/profile/pace-zones", null, token))
    val pz = o.optJSONObject("pace_zones")
    val zones = pz?.optJSONObject("zones")
    val order = listOf(
        Triple("recovery", "Z1 Recovery", "Easy jog — conversational"),
        Triple("easy", "Z2 Easy", "Base aerobic — comfortable"),
        Triple("steady", "Z3 Steady", "Long run effort"),
        Triple("tempo", "Z4 Tempo", "Lactate threshold — hard"),
        Triple("race", "Z5 Race", "Goal race pace"),
        Triple("vo2max", "Z6 VO₂max", "Interval pace — very hard"),
    )
    // When pace_zones or its zones object is absent, the list is empty. Keys the server omits are
    // dropped rather than shown blank, and the survivors keep the order above.
    val zoneList = zones?.let { z ->
        order.filter { z.has(it.first) }.map { (key, label, desc) ->
            val zo = z.getJSONObject(key)
            // A zone without a formatted pace shows a dash.
            PaceZone(key, label, desc, zo.optString("formatted", "—"))
        }
    } ?: emptyList()
    // Underscores in race_type become spaces, so "half_marathon" is shown as "half marathon".
    PaceZones(
        hasGoal = o.optBoolean("has_goal", false),
        raceType = o.optStringOrNull("race_type")?.replace('_', ' '),
        targetTime = o.optStringOrNull("target_time_formatted"),
        targetDate = o.optStringOrNull("target_date"),
        racePace = pz?.optStringOrNull("race_pace_formatted"),
        zones = zoneList,
        paceTable = parsePaceTable(o),
    )
}
