/*
 * Holds a named integer score together with a Compose display color.
 */
package com.ellavio.aisri.data

import androidx.compose.ui.graphics.Color

data class Pillar(val name: String, val score: Int, val color: Color)
