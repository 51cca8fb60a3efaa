package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Equality compares both label and colour.
 */
internal data class TileBand(val label: String, val color: Color)
