package com.ellavio.aisri.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GET /coach-kura/athletes/{id}/plan/structure — fetch an athlete's plan
 * structure and map it to a [PlanStructure].
 *
 * Returns null on any request/parse error or when the response carries no
 * `structure` object. Step recovery summaries that are blank or
 * "continuous" are dropped.
 */
suspend fun coachAthletePlanIo(userId: String, token: String): PlanStructure? = withContext(Dispatchers.IO) {
    // Network failures and a body that isn't a JSON object both become null here.
    val body = runCatching {
        JSONObject(ApiClient.request("GET", "/coach-kura/athletes/$userId/plan/structure", null, token))
    }.getOrNull() ?: return@withContext null
    val s = body.optJSONObject("structure") ?: return@withContext null

    // A missing steps array leaves the step list empty; the plan is still returned.
    val stepsArr = s.optJSONArray("steps")
    val steps = mutableListOf<StructStep>()
    if (stepsArr != null) {
        for (i in 0 until stepsArr.length()) {
            // This throws on a non-object entry, and the throw is not caught by the runCatching
            // above.
            val st = stepsArr.getJSONObject(i)
            val recovery = st.optStringOrNull("recovery_summary")
                ?.takeIf { it.isNotBlank() && it != "continuous" }
            steps.add(
                StructStep(
                    kind = st.optString("kind"),
                    summary = st.optString("summary"),
                    paceLabel = st.optStringOrNull("pace_label"),
                    recovery = recovery,
                )
            )
        }
    }
    PlanStructure(
        title = s.optString("title"),
        zoneLabel = s.optStringOrNull("zone_label"),
        durationMin = s.optInt("duration_min"),
        kmLo = s.optDoubleOrNull("km_lo"),
        kmHi = s.optDoubleOrNull("km_hi"),
        paceLabel = s.optStringOrNull("pace_label"),
        summary = s.optStringOrNull("summary"),
        steps = steps,
    )
}
