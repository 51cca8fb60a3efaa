package com.ellavio.aisri.data.api

data class HomeSources(
    val strava: Boolean = false,
    val suunto: Boolean = false,
    val coros: Boolean = false,

    val garmin: Boolean = false,

    val garminWatch: Boolean? = null,
    val healthConnect: Boolean? = null
) {
    // Falls back to garmin when garminWatch is not set
    val hasGarminWatch: Boolean
        get() = garminWatch ?: garmin

    /**
     * An explicit garminWatch = false overrides garmin = true, leaving only coros to decide this.
     */
    val hasWatch: Boolean
        get() = coros || hasGarminWatch
}
