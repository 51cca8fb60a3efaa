/*
 * Immutable record of one pace choice, holding its id, three texts, display color and integer
 * vdotDelta.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

internal data class PaceOption(
    val id: String,
    val label: String,
    val sub: String,
    val effect: String,
    val color: Color,
    val vdotDelta: Int,
)
