/*
 * Fetches one day's planned session and turns it into a PlanStructure, or null when there is no
 * session or it is a rest day. The session-level fields (type, km range, zone code, provenance)
 * are read once and shared by both return paths. When a structure block is present, the title,
 * zone label, duration, pace, summary, parsed steps and notes come from it and the root. Otherwise
 * the session object alone supplies them and the step list is empty.
 */
package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.WorkoutDayLogic
import org.json.JSONObject

// `/profile/plan/structure?date=` — this day's session fields plus the full session structure.
// Rest days come back with `session.type == "rest"`: that collapses to `null`, never an empty plan.
internal suspend fun planStructureIo(date: String?, token: String): PlanStructure? {
    // A null date sends the path with no query string at all; the date text is appended exactly as
    // given.
    val path = "/profile/plan/structure" + if (date != null) "?date=$date" else ""
    // JSONObject throws on unparsable text and nothing here catches it, so such errors reach the
    // caller instead of becoming null.
    val root = JSONObject(ApiClient.request("GET", path, token = token))
    // A missing session object is treated the same as a rest day.
    val session = root.optJSONObject("session") ?: return null

    val type = session.optStringOrNull("type")
    // A missing or blank type, e.g. "", also counts as no session, so callers never get a plan
    // without a type.
    if (type.isNullOrBlank() || type == "rest") return null

    // The km bounds come from the session, not the structure block, so both return paths carry
    // them.
    val kmLow = session.optDoubleOrNull("km_lo")
    val kmHigh = session.optDoubleOrNull("km_hi")
    val sessionZone = session.optStringOrNull("zone")
    val provenance = session.optStringOrNull("provenance")

    val structure = root.optJSONObject("structure")
    if (structure != null) {
        val stepsJson = structure.optJSONArray("steps")
        // A missing steps array gives an empty list; an element that is not a JSON object makes
        // getJSONObject throw.
        val steps = buildList {
            if (stepsJson != null) {
                for (i in 0 until stepsJson.length()) {
                    val step = stepsJson.getJSONObject(i)
                    add(
                        StructStep(
                            kind = step.optString("kind"),
                            summary = step.optString("summary"),
                            paceLabel = step.optStringOrNull("pace_label"),
                            // The "continuous" sentinel means "no recovery" — never show it as text.
                            recovery = step.optStringOrNull("recovery_summary")
                                ?.takeIf { it.isNotBlank() && it != "continuous" },
                        )
                    )
                }
            }
        }
        return PlanStructure(
            title = structure.optString("title"),
            zoneLabel = structure.optStringOrNull("zone_label"),
            durationMin = structure.optInt("duration_min"),
            kmLo = kmLow,
            kmHi = kmHigh,
            paceLabel = structure.optStringOrNull("pace_label"),
            summary = structure.optStringOrNull("summary"),
            steps = steps,
            type = type,
            zoneCode = sessionZone,
            provenance = provenance,
            summaryLine = session.optStringOrNull("summary_line"),
            estTotalKm = session.optDoubleOrNull("est_total_km"),
            estTotalMin = session.optIntOrNull("est_total_min"),
            notes = WorkoutDayLogic.structureNotes(root),
        )
    }

    // No structure block: fall back to the session-level label for the title.
    return PlanStructure(
        title = session.optStringOrNull("title") ?: session.optStringOrNull("label") ?: "Session",
        zoneLabel = session.optStringOrNull("zone_label"),
        durationMin = session.optInt("duration_min"),
        kmLo = kmLow,
        kmHi = kmHigh,
        paceLabel = null,
        summary = null,
        steps = emptyList(),
        type = type,
        zoneCode = sessionZone,
        provenance = provenance,
        summaryLine = session.optStringOrNull("summary_line"),
        estTotalKm = session.optDoubleOrNull("est_total_km"),
        estTotalMin = session.optIntOrNull("est_total_min"),
    )
}
