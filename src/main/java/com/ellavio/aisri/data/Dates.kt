package com.ellavio.aisri.data

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset

object Dates {
    /** "2026-07-05" -> "05-07-2026"; anything else passes through unchanged. */
    fun ddmmyyyy(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        // Only the first ten characters are split, so a time part is dropped:
        // "2026-07-05T10:00:00" gives "05-07-2026".
        val parts = iso.take(10).split("-")
        return if (parts.size == 3) "${parts[2]}-${parts[1]}-${parts[0]}" else iso
    }

    /** Coarse relative time: "just now", "5m", "2h", "5d", or dd-MM-yyyy beyond a week. */
    fun relative(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        // A string without "Z" or an offset is read as UTC. If neither parse works, only the reformatted
        // date is returned.
        val then = runCatching { Instant.parse(if (iso.endsWith("Z") || iso.contains("+") || iso.lastIndexOf('-') > 10) iso else "${iso}Z") }.getOrNull()
            ?: runCatching { LocalDateTime.parse(iso.take(19)).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: return ddmmyyyy(iso)
        // A future timestamp gives negative seconds and shows "just now".
        val secs = Duration.between(then, Instant.now()).seconds
        return when {
            secs < 60 -> "just now"
            secs < 3600 -> "${secs / 60}m"
            // Division truncates, so 5400 seconds shows "1h".
            secs < 86400 -> "${secs / 3600}h"
            secs < 604800 -> "${secs / 86400}d"
            else -> ddmmyyyy(iso)
        }
    }

    /** Label: "monday" -> "Monday · 05-07-2026"; without a weekday it stays "05-07-2026". */
    fun weekday(weekday: String?, iso: String?): String {
        // Only the first character is uppercased; the rest is left as given.
        val wd = weekday?.takeIf { it.isNotEmpty() }?.let { it[0].uppercase() + it.substring(1) }?.takeIf { it.isNotBlank() }
        val dd = ddmmyyyy(iso).takeIf { it.isNotBlank() }
        return listOfNotNull(wd, dd).joinToString(" · ")
    }
}
