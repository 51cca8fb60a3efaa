package com.ellavio.aisri.data.api

/** Fitness age in years next to the actual age. */
data class HomeFitnessAge(
    val hasData: Boolean,
    val years: Int? = null,
    val actualAge: Int? = null
)
