/*
 * Converts a workout step tree to and from org.json objects. toJson writes a repeat step as reps
 * plus recursively encoded children, and any other type as a target and an intensity object.
 * fromJson reads the same shape back, recursing into children and filling defaults for missing or
 * blank fields. The display labels are only read, never written, so they do not survive a round
 * trip.
 */
package com.ellavio.aisri.data.api

import org.json.JSONArray
import org.json.JSONObject

// ───── A step: simple leaf or a repeat block ─────────────────────────────────
data class WorkoutStep(
    val id: String,
    val type: String,
    val label: String? = null,
    val target: WorkoutTarget = WorkoutTarget(),
    val intensity: WorkoutIntensity = WorkoutIntensity(),
    val reps: Int = 1,                      // repeat block only
    val children: List<WorkoutStep> = emptyList(),  // repeat block only
    // Display annotations
    val targetLabel: String? = null,
    val intensityLabel: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().also { o ->
        o.put("id", id)
        o.put("type", type)
        // A label is kept only when non-blank and is cut to its first 60 characters.
        if (!label.isNullOrBlank()) o.put("label", label.take(60))
        if (type == "repeat") {
            // A reps value of 0 or below is written as 1; a non-repeat step's children are never
            // written.
            o.put("reps", reps.coerceAtLeast(1))
            o.put("children", JSONArray().also { arr -> children.forEach { arr.put(it.toJson()) } })
        } else {
            o.put("target", JSONObject().also { t ->
                t.put("kind", target.kind)
                // An open target carries only its kind, no value.
                if (target.kind != "open") t.put("value", target.value)
            })
            o.put("intensity", JSONObject().also { i ->
                i.put("kind", intensity.kind)
                // A null zone falls back to easy; any kind other than zone or none is treated as a
                // numeric range whose null bounds are left out.
                when (intensity.kind) {
                    "zone" -> i.put("zone", intensity.zone ?: "easy")
                    "none" -> {}
                    else -> {
                        intensity.lo?.let { v -> i.put("lo", v) }
                        intensity.hi?.let { v -> i.put("hi", v) }
                    }
                }
            })
        }
    }

    companion object {
        /** Tolerant decode — missing or blank fields fall back to defaults. */
        fun fromJson(o: JSONObject): WorkoutStep {
            // A missing target object decodes as open with value 0, while a present one with no or
            // blank kind becomes time.
            val t = o.optJSONObject("target")
            val iObj = o.optJSONObject("intensity")
            val kids = o.optJSONArray("children")
            return WorkoutStep(
                id = o.optString("id").ifBlank { "s${System.nanoTime().toString().takeLast(6)}" },
                type = o.optString("type", "work").ifBlank { "work" },
                label = o.optString("label").takeIf { it.isNotBlank() },
                target = WorkoutTarget(
                    kind = t?.optString("kind", "time")?.ifBlank { "time" } ?: "open",
                    value = t?.optInt("value", 0) ?: 0,
                ),
                intensity = WorkoutIntensity(
                    kind = iObj?.optString("kind", "none")?.ifBlank { "none" } ?: "none",
                    zone = iObj?.optString("zone")?.takeIf { it.isNotBlank() },
                    lo = iObj?.takeIf { it.has("lo") && !it.isNull("lo") }?.optInt("lo"),
                    hi = iObj?.takeIf { it.has("hi") && !it.isNull("hi") }?.optInt("hi"),
                ),
                reps = o.optInt("reps", 1).coerceAtLeast(1),
                children = kids?.let { a ->
                    buildList { for (i in 0 until a.length()) add(fromJson(a.getJSONObject(i))) }
                } ?: emptyList(),
                // Annotation fields accept several alias keys; the first
                // non-blank one wins.
                targetLabel = listOf("target_label", "target_text", "target_str")
                    .firstNotNullOfOrNull { key -> o.optString(key).takeIf { it.isNotBlank() } },
                intensityLabel = listOf(
                    "intensity_label",
                    "intensity_text",
                    "pace_label",
                    "pace",
                    "hr_label",
                ).firstNotNullOfOrNull { key -> o.optString(key).takeIf { it.isNotBlank() } },
            )
        }
    }
}
