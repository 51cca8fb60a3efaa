package com.ellavio.aisri.data.api

/** Injury tag keys paired with their display labels. */
val INJURY_TAGS = listOf(
    "knee_pain" to "Knee pain",
    "shin_splints" to "Shin splints",
    "plantar_fasciitis" to "Plantar fasciitis",
    "achilles" to "Achilles tendinopathy",
    "itb" to "IT band syndrome",
    "lower_back" to "Lower back pain",
    "hip_pain" to "Hip pain",
    "ankle_sprain" to "Ankle sprain (past)",
)
