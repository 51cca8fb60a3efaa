package com.ellavio.aisri.data.api

/** A report with its pillars. index may be null. */
data class AisriReport(
    val index: Int?,
    val status: String?,
    val risk: String?,
    val pillars: List<AisriPillar>,
)
