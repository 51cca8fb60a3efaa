/*
 * Models a workout template read from an org.json object. fromJson parses each field leniently,
 * turning blank strings into null or a fallback, and builds both the designed and the rendered
 * step lists through stepsFromJson, which hands each element to WorkoutStep.fromJson. The profile
 * becomes time and percentage pairs with each percentage clamped to 0..100. When the JSON does not
 * set is_official, the parsed owner id decides it.
 */
package com.ellavio.aisri.data.api

data class WorkoutTemplate(
    val id: String,
    val name: String,
    val description: String?,
    val sport: String,
    val level: String?,
    val targetTags: List<String>,
    val steps: List<WorkoutStep>,
    val renderedSteps: List<WorkoutStep>,
    val estDurationS: Int?,
    val estDistanceM: Int?,
    val estLoad: Int?,
    val profile: List<Pair<Int, Int>>,   // [[tSec, pct], ...]
    // Ownership. `isOfficial` is true for rows without an owner
    // (owner_user_id IS NULL); false for a user's own personal workout.
    val isOfficial: Boolean,
    val ownerUserId: String?,
    val createdBy: String?,
    val sourceTemplateId: String?,
    val timesUsed: Int,
    val createdAt: String?,
    val updatedAt: String?,
) {
    companion object {
        private fun stepsFromJson(
            obj: org.json.JSONObject, key: String,
        ): List<WorkoutStep>? {
            // A missing key or a non-array value returns null, so callers can tell an absent list
            // from an empty one.
            val arr = obj.optJSONArray(key) ?: return null
            return buildList {
                for (i in 0 until arr.length()) {
                    // A non-object element is skipped instead of failing, so the result can be
                    // shorter than the JSON array.
                    val so = arr.optJSONObject(i) ?: continue
                    add(WorkoutStep.fromJson(so))
                }
            }
        }

        /**
         * A missing id becomes an empty string, a blank name becomes "Workout" and a blank sport
         * becomes "run".
         */
        fun fromJson(o: org.json.JSONObject): WorkoutTemplate {
            // `steps` is the designed shape; `rendered_steps` is the expanded
            // run. Fall back to `steps` if rendered_steps is missing or empty.
            val designed = stepsFromJson(o, "steps") ?: emptyList()
            // An empty rendered list also falls back, so renderedSteps is empty only when the
            // designed steps are empty too.
            val rendered = stepsFromJson(o, "rendered_steps")?.takeIf { it.isNotEmpty() }
                ?: designed
            // Tags keep only non-blank strings, and a missing array gives an empty list.
            val tagsArr = o.optJSONArray("target_tags")
            val profileArr = o.optJSONArray("profile")
            // optString gives an empty string for an absent key, so a missing or blank owner id
            // becomes null and later makes the row official.
            val ownerUserId = o.optString("owner_user_id").takeIf { it.isNotBlank() }
            // The three estimates check has and isNull, so an absent or JSON-null value stays null
            // instead of becoming optInt's 0; times_used defaults to 0.
            return WorkoutTemplate(
                id = o.optString("id"),
                name = o.optString("name").ifBlank { "Workout" },
                description = o.optString("description").takeIf { it.isNotBlank() },
                sport = o.optString("sport", "run").ifBlank { "run" },
                level = o.optString("level").takeIf { it.isNotBlank() },
                targetTags = buildList { tagsArr?.let { arr -> for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) } } },
                steps = designed,
                renderedSteps = rendered,
                estDurationS = if (o.has("est_duration_s") && !o.isNull("est_duration_s")) o.optInt("est_duration_s") else null,
                estDistanceM = if (o.has("est_distance_m") && !o.isNull("est_distance_m")) o.optInt("est_distance_m") else null,
                estLoad = if (o.has("est_load") && !o.isNull("est_load")) o.optInt("est_load") else null,
                profile = buildList {
                    // A missing profile array yields an empty profile.
                    profileArr?.let { arr ->
                        for (i in 0 until arr.length()) {
                            // Each point must itself be an array, and any other entry is dropped.
                            val pt = arr.optJSONArray(i) ?: continue
                            // Points with fewer than two values are dropped, and values past the
                            // second are ignored.
                            if (pt.length() < 2) continue
                            // Only the percentage is clamped, so [30, 120] becomes 30 to 100 and
                            // [30, -5] becomes 30 to 0, while the time is kept as given.
                            add(pt.optInt(0) to pt.optInt(1).coerceIn(0, 100))
                        }
                    }
                },
                // is_official defaults to "owner_user_id IS NULL" if not set
                // explicitly — a row with no owner is official.
                isOfficial = if (o.has("is_official")) o.optBoolean("is_official") else (ownerUserId == null),
                ownerUserId = ownerUserId,
                createdBy = o.optString("created_by").takeIf { it.isNotBlank() },
                sourceTemplateId = o.optString("source_template_id").takeIf { it.isNotBlank() },
                timesUsed = o.optInt("times_used", 0),
                createdAt = o.optString("created_at").takeIf { it.isNotBlank() },
                updatedAt = o.optString("updated_at").takeIf { it.isNotBlank() },
            )
        }
    }
}
