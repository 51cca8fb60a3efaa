/*
 * Reads the nested today object, builds one choice per array entry, and folds intake, plan and
 * choice state into one readiness flag.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

// Maps the raw /profile/today response to a TodayPayload.
internal object TodayPayloadParser : (String) -> TodayPayload {
    override fun invoke(raw: String): TodayPayload {
        val root = JSONObject(raw)
        // A missing today object becomes empty, so weekday and date read as empty strings and no
        // choices are built.
        val today = root.optJSONObject("today") ?: JSONObject()
        val arr = today.optJSONArray("choices")
        val choices = buildList<TodayChoice> {
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws if an entry is not an object, failing the whole parse.
                    val c = arr.getJSONObject(i)
                    add(
                        TodayChoice(
                            id = c.optString("id"),
                            emoji = c.optString("emoji"),
                            label = c.optString("label"),
                            shortDesc = c.optString("short_desc"),
                            durationMin = c.optInt("duration_min"),
                            kmLo = c.optDoubleOrNull("km_lo"),
                            kmHi = c.optDoubleOrNull("km_hi"),
                            zone = c.optStringOrNull("zone"),
                            type = c.optString("type"),
                            reason = c.optString("reason"),
                        )
                    )
                }
            }
        }
        val needsIntake = root.optBoolean("needs_intake", false)
        // A missing has_plan counts as true, leaving needs_intake and the choice count to decide.
        val hasPlan = root.optBoolean("has_plan", true)
        // hasPlan carries this readiness, not the raw flag: has_plan true with zero choices gives
        // false.
        val ready = !needsIntake && hasPlan && choices.isNotEmpty()
        return TodayPayload(
            weekday = today.optString("weekday"),
            date = today.optString("date"),
            choices = choices,
            recommendedId = today.optStringOrNull("recommended_id"),
            hasPlan = ready,
        )
    }
}
