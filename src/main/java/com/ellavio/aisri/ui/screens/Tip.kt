/*
 * Holds one tip's display fields: name, action, detail and difficulty text, two colours and a
 * glyph.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

internal data class Tip(
    val name: String,
    val color: Color,
    val action: String,
    val detail: String,
    val difficulty: String,
    val diffColor: Color,
    val glyph: String,
)
