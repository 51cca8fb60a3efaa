package com.ellavio.aisri.data

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure derivation of "last night's" morning values from already-read data
 * (samples are bucketed by wake date). The main night = the longest sleep
 * session ENDING on that calendar day.
 */
object MorningCheck {

    /**
     * Zero-length and reversed sessions are dropped first. On equal durations the first session in
     * list order wins.
     */
    fun mainNight(sessions: List<SleepSpan>, day: LocalDate, zone: ZoneId): SleepSpan? =
        sessions
            .filter { it.end.isAfter(it.start) }
            .filter { it.end.atZone(zone).toLocalDate() == day }
            .maxByOrNull { Duration.between(it.start, it.end).seconds }

    /** Whole seconds a stage contributes inside the night's [start, end) window. */
    private fun clippedSeconds(s: SleepStageSpan, night: SleepSpan): Long {
        // Clips the stage to the night. A stage from 22:50 to 23:20 in a night starting at 23:00
        // counts 1200 s; a stage wholly outside counts 0.
        val s0 = if (s.start.isBefore(night.start)) night.start else s.start
        val e0 = if (s.end.isAfter(night.end)) night.end else s.end
        return if (e0.isAfter(s0)) Duration.between(s0, e0).seconds else 0
    }

    /**
     * Rounds half up: 89 s gives 1 min, 90 s gives 2 min.
     */
    private fun roundMin(seconds: Long): Long = (seconds + 30) / 60

    /** Asleep minutes = window − Awake (clipped intervals). Null when empty. */
    fun asleepMinutes(night: SleepSpan): Long? {
        val windowSeconds = Duration.between(night.start, night.end).seconds
        val awakeSeconds = night.stages
            .filter { it.kind == SleepStageKind.AWAKE }
            .sumOf { clippedSeconds(it, night) }
        // An 8 h window with 30 min awake gives 450 min.
        val asleep = roundMin(windowSeconds - awakeSeconds)
        // A zero or negative result is reported as null rather than 0.
        return if (asleep > 0) asleep else null
    }

    private fun minutesOfKind(span: SleepSpan, kind: SleepStageKind): Long? {
        val segs = span.stages.filter { it.kind == kind }
        if (segs.isEmpty()) return null
        val seconds = segs.sumOf { clippedSeconds(it, span) }
        // A kind whose clipped total rounds to 0 also gives null, the same as having no segments.
        return roundMin(seconds).takeIf { it > 0 }
    }

    /** Per-stage minutes; null when no staging / all zero. */
    fun stageMinutes(night: SleepSpan): SleepStageMinutes? {
        val staged = SleepStageMinutes(
            deep = minutesOfKind(night, SleepStageKind.DEEP),
            light = minutesOfKind(night, SleepStageKind.LIGHT),
            rem = minutesOfKind(night, SleepStageKind.REM),
            awake = minutesOfKind(night, SleepStageKind.AWAKE),
        )
        return if (staged.isEmpty) null else staged
    }

    /** Resting HR = the latest positive sample on the given day. Null when none. */
    fun restingHr(samples: List<RhrSample>, day: LocalDate, zone: ZoneId): Long? =
        samples
            .filter { it.bpm > 0 && it.time.atZone(zone).toLocalDate() == day }
            .maxByOrNull { it.time }
            ?.bpm

    /**
     * Overnight HRV RMSSD. Prefers in-night samples; falls back to samples on
     * the wake-day. Mean of valid (>0, finite) rounded to 1dp. Null when none.
     */
    fun hrvRmssd(
        samples: List<HrvSample>,
        night: SleepSpan?,
        day: LocalDate,
        zone: ZoneId,
    ): Double? {
        val valid = samples.filter { it.rmssdMs > 0 && !it.rmssdMs.isInfinite() && !it.rmssdMs.isNaN() }
        // Both ends are inclusive here, unlike the half-open window used for stage clipping.
        val withinNight = night?.let { n ->
            valid.filter { !it.time.isBefore(n.start) && !it.time.isAfter(n.end) }
        }.orEmpty()
        val source = withinNight.ifEmpty { valid.filter { it.time.atZone(zone).toLocalDate() == day } }
        if (source.isEmpty()) return null
        val mean = source.map { it.rmssdMs }.average()
        // Keeps one decimal, for example a mean of 42.36 becomes 42.4.
        return Math.round(mean * 10) / 10.0
    }

    /** Assemble all four values for one wake-day; each is nullable on its own. */
    fun forDay(
        day: LocalDate, zone: ZoneId,
        sleep: List<SleepSpan>, rhr: List<RhrSample>, hrv: List<HrvSample>,
    ): MorningValues {
        val main = mainNight(sleep, day, zone)
        val asleep = main?.let { asleepMinutes(it) }
        val resting = restingHr(rhr, day, zone)
        val hrvVal = hrvRmssd(hrv, main, day, zone)
        // Stages are reported only when asleep minutes exist, so a night with no sleep reports no
        // stages.
        val stages = if (asleep != null && main != null) stageMinutes(main) else null
        return MorningValues(asleep, resting, hrvVal, stages)
    }
}
