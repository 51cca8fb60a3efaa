package com.ellavio.aisri.data

/** Sleep stage categories; `ASLEEP_OTHER` covers asleep segments of no
 *  specific stage. */
enum class SleepStageKind { DEEP, LIGHT, REM, AWAKE, ASLEEP_OTHER }
