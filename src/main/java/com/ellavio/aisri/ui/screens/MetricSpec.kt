package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

/** Per-metric presentation spec: title, subtitle, tint, chart style and unit. */
internal data class MetricSpec(
    val title: String,
    val sub: String,
    val tint: Color,
    val isBars: Boolean,     // true → bar chart
    val unit: String,
)
