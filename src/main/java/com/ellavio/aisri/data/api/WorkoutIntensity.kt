package com.ellavio.aisri.data.api

// ───── Intensity: a zone preset, a numeric range, or none ────────────────────
data class WorkoutIntensity(
    val kind: String = "zone",
    // zone preset name
    val zone: String? = "easy",
    // numeric range bounds
    val lo: Int? = null,
    val hi: Int? = null,
)
