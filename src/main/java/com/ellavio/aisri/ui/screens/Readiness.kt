/*
 * Bundles a readiness word, its pct value and a display colour.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

internal data class Readiness(val word: String, val pct: Float, val color: Color)
