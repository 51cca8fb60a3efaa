package com.ellavio.aisri.data

/** Sleep stage breakdown in minutes, any of which may be null. */
data class SleepStageMinutes(
    val deep: Long? = null,
    val light: Long? = null,
    val rem: Long? = null,
    val awake: Long? = null,
) {
    /**
     * True only when all four are null; a value of zero counts as present.
     */
    val isEmpty: Boolean get() = deep == null && light == null && rem == null && awake == null
}
