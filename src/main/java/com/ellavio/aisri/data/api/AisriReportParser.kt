/*
 * Parses a raw AISRI report body into its index, status, risk and per-pillar scores.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal object AisriReportParser : (String) -> AisriReport {
    override fun invoke(raw: String): AisriReport {
            val o = JSONObject(raw)
            val pillarsObj = o.optJSONObject("pillars")
            val pillars = if (pillarsObj == null) emptyList() else {
                // Pillars are read in this fixed order and only present ones are kept, so unknown
                // keys are ignored and a missing pillars object gives an empty list.
                listOf("running", "strength", "balance", "rom", "mobility", "alignment")
                    .filter { pillarsObj.has(it) }
                    .map { key ->
                        val p = pillarsObj.getJSONObject(key)
                        // A missing weight_pct reads as 0.
                        AisriPillar(key, p.optDoubleOrNull("score"), p.optInt("weight_pct"))
                    }
            }
            return AisriReport(
                index = o.optIntOrNull("aisri_index"),
                status = o.optStringOrNull("status"),
                risk   = o.optStringOrNull("risk"),
                pillars = pillars
            )
    }
}
