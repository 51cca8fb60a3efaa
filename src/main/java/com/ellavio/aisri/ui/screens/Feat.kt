/*
 * Bundles a label, route string, vector icon and tint colour into one read-only value, with
 * equality and copy generated from all four.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Feat(
    val label: String,
    val route: String,
    val icon: ImageVector,
    val tint: Color
)
