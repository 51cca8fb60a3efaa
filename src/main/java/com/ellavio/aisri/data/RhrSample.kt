package com.ellavio.aisri.data

import java.time.Instant

// A resting-heart-rate sample.
data class RhrSample(val time: Instant, val bpm: Long)
