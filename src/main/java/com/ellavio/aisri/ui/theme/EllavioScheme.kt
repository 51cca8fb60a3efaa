package com.ellavio.aisri.ui.theme

import androidx.compose.ui.graphics.Color

/** Runtime color roles — light (default) + dark palettes, switchable at runtime. */
data class EllavioScheme(
    val bg: Color, val surface: Color, val surfaceAlt: Color, val surfaceHi: Color,
    val outline: Color, val track: Color, val navy: Color,
    val text: Color, val textDim: Color, val textMute: Color,
)
