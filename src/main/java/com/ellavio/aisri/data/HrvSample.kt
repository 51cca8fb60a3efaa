package com.ellavio.aisri.data

import java.time.Instant

/** One HRV reading (rMSSD, ms). */
data class HrvSample(val time: Instant, val rmssdMs: Double)
