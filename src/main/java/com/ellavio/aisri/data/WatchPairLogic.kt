/*
 * Turns watch-pairing server responses into typed results and user-facing text, and formats
 * last-seen times for display. A typed code is cleaned by normalizeCode and gated by isComplete;
 * claimOutcome and unlinkOutcome map an HTTP status plus an optional JSON body to a result
 * variant, and unlinkMessage turns an unlink result into a message. parseMyWatch builds the status
 * object, and its timestamp strings can be read by parseInstant and then classified or formatted
 * by freshness, relativeAgo and shortDate. The object holds no state, so callers pass in "now" and
 * the time zone.
 */
package com.ellavio.aisri.data

import com.ellavio.aisri.data.api.MyWatchStatus
import com.ellavio.aisri.data.api.PairedWatch
import com.ellavio.aisri.data.api.WatchClaimResult
import com.ellavio.aisri.data.api.WatchUnlinkResult
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure, Android-free data models + logic for watch pairing.
 */
object WatchPairLogic {

    /**
     * normalizeCode truncates to this length and isComplete requires exactly this length.
     */
    const val CODE_LENGTH = 6
    const val DEFAULT_WATCH_LABEL = "Garmin / Wear OS watch"

    // MARK: Code input
    fun normalizeCode(input: String): String =
        input.filter { it in '0'..'9' }.take(CODE_LENGTH)

    /**
     * normalizeCode can still return fewer digits: "12 34-5" becomes "12345", which fails here
     * until a sixth digit is typed.
     */
    fun isComplete(code: String): Boolean =
        code.length == CODE_LENGTH && code.all { it in '0'..'9' }

    // MARK: Claim outcome
    fun claimOutcome(
        status: Int,
        raw: String,
        retryAfter: String? = null,
    ): WatchClaimResult {
        // An empty or non-JSON body leaves obj null, so every field read below yields null instead
        // of throwing, and the status alone decides.
        val obj = runCatching { JSONObject(raw) }.getOrNull()
        val code = obj?.str("code")
        return when {
            // Branch order matters: any 2xx wins even if the body has an error code, and a body
            // code is checked alongside its status, so a 500 whose body says "rate_limited" is
            // still RateLimited.
            status in 200..299 ->
                WatchClaimResult.Linked(athlete = obj?.str("athlete"))
            code == "rate_limited" || status == 429 -> {
                // Only whole seconds from 1 to 3600 are kept: "120" gives 120, while "0", "7200"
                // or a date-form header give null.
                val seconds = retryAfter?.trim()?.toIntOrNull()?.takeIf { it in 1..3600 }
                WatchClaimResult.RateLimited(retryAfterSec = seconds)
            }
            code == "expired_or_invalid" || status == 404 ->
                WatchClaimResult.ExpiredOrInvalid
            code == "invalid_format" || status == 400 ->
                WatchClaimResult.InvalidFormat
            // Reached only when the body code matched no earlier branch.
            status == 403 -> WatchClaimResult.SignInAgain
            else -> WatchClaimResult.Failed(detail = obj?.str("detail"))
        }
    }

    // MARK: Unlink outcome
    fun unlinkOutcome(
        status: Int,
        raw: String,
        all: Boolean = false,
    ): WatchUnlinkResult {
        val obj = runCatching { JSONObject(raw) }.getOrNull()
        return when {
            status in 200..299 -> {
                // obj may be null here; longs accepts a nullable receiver and then returns an
                // empty list.
                if (all) WatchUnlinkResult.AllUnlinked(ids = obj.longs("unlinked"))
                else WatchUnlinkResult.Unlinked(
                    alreadyUnlinked = obj?.optBoolean("already_unlinked", false) ?: false,
                    alsoUnlinked = obj.longs("also_unlinked"),
                )
            }
            status == 404 -> WatchUnlinkResult.NotFound
            else -> WatchUnlinkResult.Failed(
                // Only a short, code-free detail from a non-5xx response is passed on;
                // anything else is dropped so the caller's generic
                // "Couldn't unlink" copy is used instead.
                detail = obj?.str("detail")?.let { detail ->
                    if (status < 500 && detail.length <= 160 && !detail.contains('[') && !detail.contains('{')) detail
                    else null
                },
            )
        }
    }

    /**
     * NotFound maps to null, so no message is produced for it; NoConnection is never built by
     * unlinkOutcome and must come from the caller.
     */
    fun unlinkMessage(r: WatchUnlinkResult): String? = when (r) {
        is WatchUnlinkResult.Unlinked ->
            if (r.alsoUnlinked.isNotEmpty())
                "Watch unlinked. Your other watches linked before October 2026 were signed out too. Pair them again with a fresh code."
            else "Watch unlinked. It will ask to pair again."
        is WatchUnlinkResult.AllUnlinked -> "All watches unlinked. Each one will ask to pair again."
        WatchUnlinkResult.NotFound -> null
        is WatchUnlinkResult.Failed -> r.detail ?: "Couldn't unlink — try again."
        WatchUnlinkResult.NoConnection -> "No connection — check your internet and try again."
    }

    /**
     * Returns an empty list when the receiver is null, the key is missing, or its value is not an
     * array.
     */
    private fun JSONObject?.longs(key: String): List<Long> {
        val arr = this?.optJSONArray(key) ?: return emptyList()
        val out = mutableListOf<Long>()
        for (i in 0 until arr.length()) {
            // Null elements and values that aren't numbers (Long.MIN_VALUE fallback)
            // are skipped.
            if (arr.isNull(i)) continue
            val v = arr.optLong(i, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE } ?: continue
            out.add(v)
        }
        return out
    }

    // MARK: Freshness
    fun parseInstant(iso: String?): Instant? {
        // Formats are tried in order: a string with an explicit offset, then a Z-terminated
        // instant, then one with no zone at all.
        if (iso.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(iso) }.getOrNull()
            // Naive ISO (no offset) — treat as UTC.
            ?: runCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    enum class Freshness { FRESH, STALE, OLD }

    fun freshness(lastSeen: Instant?, now: Instant): Freshness {
        lastSeen ?: return Freshness.OLD
        // Hours are fractional from whole minutes: 23h59m is 23.98 and FRESH, exactly 72h00m is
        // STALE, 72h01m is OLD; a lastSeen after now gives negative hours and counts as FRESH.
        val hours = Duration.between(lastSeen, now).toMinutes() / 60.0
        return when {
            hours < 24 -> Freshness.FRESH
            hours <= 72 -> Freshness.STALE
            else -> Freshness.OLD
        }
    }

    fun relativeAgo(t: Instant, now: Instant): String {
        val minutes = Duration.between(t, now).toMinutes()
        // A time after now gives negative minutes and also lands here.
        if (minutes < 1) return "just now"
        if (minutes < 60) return "$minutes min ago"
        val hours = minutes / 60
        if (hours < 24) return "$hours h ago"
        // Days are whole 24-hour blocks: 1500 minutes is 25 h and reads "1 day ago", 2880 reads "2
        // days ago".
        val days = minutes / 1440
        return if (days == 1L) "1 day ago" else "$days days ago"
    }

    fun shortDate(t: Instant, zone: ZoneId, now: Instant): String {
        val zdt = t.atZone(zone)
        val nowYear = now.atZone(zone).year
        // The year is compared in the given zone, so the same instant can gain a year suffix in
        // one zone and not another; Locale.ENGLISH keeps month abbreviations independent of device
        // language.
        val pattern = if (zdt.year == nowYear) "d MMM" else "d MMM yyyy"
        return zdt.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
    }

    // MARK: Watch status parsing

    fun parseMyWatch(raw: String): MyWatchStatus {
        // Unlike the claim and unlink parsers, a malformed body throws here to the caller.
        val obj = JSONObject(raw)
        val watchesArr = obj.optJSONArray("watches")
        val watches = buildList {
            if (watchesArr != null) {
                for (i in 0 until watchesArr.length()) {
                    // Array entries that are not objects are skipped.
                    val w = watchesArr.optJSONObject(i) ?: continue
                    // Rows without an id are skipped.
                    if (!w.has("id") || w.isNull("id")) continue
                    // Revoked rows are dropped.
                    val status = w.str("status")
                    if (status == "revoked") continue
                    val id = w.optLong("id")
                    val linkedAt = w.str("linked_at")
                    val seen = w.str("last_seen_at")
                    val label = w.str("device_label")
                    add(PairedWatch(id, linkedAt, seen, label, status))
                }
            }
        }
        // If the server sends a list but every row is dropped, connected is false even when the
        // server flag is true; without a list the flag is used as sent.
        val connected = obj.optBoolean("connected", false) && (watchesArr == null || watches.isNotEmpty())
        return MyWatchStatus(
            connected = connected,
            count = if (watchesArr != null) watches.size else obj.optInt("count", 0),
            linkedAt = obj.str("linked_at"),
            lastSeenAt = obj.str("last_seen_at"),
            watches = watches,
        )
    }

    /**
     * Missing keys, JSON nulls and blank strings all become null.
     */
    private fun JSONObject.str(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
}
