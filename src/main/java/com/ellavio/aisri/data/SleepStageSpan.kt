package com.ellavio.aisri.data

import java.time.Instant

/** A single stage within a sleep session. */
data class SleepStageSpan(
    val start: Instant,
    val end: Instant,
    val kind: SleepStageKind,
)
