package com.ellavio.aisri.data.api

/**
 * recommended is null only when choices is empty; duplicate ids resolve to the first match.
 */
data class TodayPayload(
    val weekday: String,
    val date: String,
    val choices: List<TodayChoice>,
    val recommendedId: String?,
    val hasPlan: Boolean,
) {
    // Falls back to the first choice when no choice matches recommendedId
    val recommended: TodayChoice? get() = choices.find { it.id == recommendedId } ?: choices.firstOrNull()
}
