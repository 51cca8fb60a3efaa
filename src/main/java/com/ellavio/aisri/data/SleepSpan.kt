package com.ellavio.aisri.data

import java.time.Instant

/** A contiguous sleep session, optionally broken into stage segments. */
data class SleepSpan(
    val start: Instant,
    val end: Instant,
    val stages: List<SleepStageSpan> = emptyList(),
)
