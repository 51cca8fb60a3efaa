/*
 * Bundles a step's title, emoji, weight, colour, intro text and input fields.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

internal data class AStep(
    val title: String,
    val emoji: String,
    val weight: Int,
    val color: Color,
    val intro: String,
    val fields: List<AField>
)
