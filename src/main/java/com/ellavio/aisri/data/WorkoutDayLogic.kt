package com.ellavio.aisri.data

import java.time.LocalDate
import org.json.JSONObject

/**
 * Pure, Android-free logic for the workout detail ("Day") screen.
 * "today" is injected wherever a date decision is made, so every
 * navigation and cache decision is unit-testable without a device.
 */
object WorkoutDayLogic {

    /** The route string that opens a given day's workout. */
    fun planRowRoute(date: String): String = "workout_day/$date"

    /**
     * The date a tray completion toggle logs against — the card's own
     * `day.date`, trimmed to its calendar date. Null when the date is absent,
     * unparseable, or after [today].
     */
    fun pinnedLogDate(dayDate: String?, today: LocalDate = LocalDate.now()): String? {
        if (dayDate == null) return null
        // take(10) keeps the leading yyyy-MM-dd of a full timestamp. Today itself is accepted, and
        // any later date gives null.
        return runCatching { LocalDate.parse(dayDate.take(10)) }.getOrNull()
            ?.takeIf { !it.isAfter(today) }?.toString()
    }

    /**
     * The date a checklist toggle logs against: `date` trimmed to its calendar
     * date, falling back to [today] when it is absent, unparseable, or in the
     * future. Null is never returned.
     */
    fun clampLogDay(date: String?, today: LocalDate = LocalDate.now()): LocalDate {
        // Unlike pinnedLogDate, bad or future input falls back to today instead of null.
        val parsed = date?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        return if (parsed != null && !parsed.isAfter(today)) parsed else today
    }

    /** Label above the structured segments: "Coach notes" when the structure
     *  was supplied by the coach, otherwise "How to run it". */
    fun notesLabel(provenance: String?): String =
        if (provenance == "coach") "Coach notes" else "How to run it"

    /**
     * The structure's free `notes` text, trimmed. Null when there is no
     * structure or it carries no notes.
     */
    fun structureNotes(response: org.json.JSONObject): String? =
        response.optJSONObject("structure")?.takeIf { it.has("notes") && !it.isNull("notes") }
            ?.optString("notes")?.trim()?.ifBlank { null }

    /**
     * A cache without a top-level `today` object, or whose `today` carries no
     * date, is usable as-is; one carrying a date is usable only when it equals
     * [today]. Unparseable cache shapes and dates are rejected.
     */
    fun cachedTodayUsable(raw: String, today: LocalDate = LocalDate.now()): Boolean {
        // A cache that isn't a JSON object is never usable.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return false
        val todayObj = root.optJSONObject("today") ?: return true
        if (!todayObj.has("date") || todayObj.isNull("date")) return true
        // A blank date is treated like an absent one and accepted.
        val dateStr = todayObj.optString("date").ifBlank { return true }
        // today defaults to the device's local date, so the comparison follows the device zone.
        val offeredDate = runCatching { LocalDate.parse(dateStr.take(10)) }.getOrNull() ?: return false
        return offeredDate == today
    }
}
