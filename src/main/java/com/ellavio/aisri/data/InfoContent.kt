package com.ellavio.aisri.data

/** A friendly explainer for an unfamiliar metric — what it is, why it matters, how to raise it. */
data class InfoContent(
    val title: String,
    val tagline: String,
    val meaning: String,
    val whyMatters: String,
    val ranges: List<InfoRange>,
    val howToImprove: List<String>,
)
