package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * File-private, so only this file can build or read it; equality compares both label and colour.
 */
private data class Band(val label: String, val color: Color)
