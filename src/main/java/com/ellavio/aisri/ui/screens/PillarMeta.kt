/*
 * Private record for one entry, holding its name, color, meaning text and list of tips.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

private data class PillarMetaEntry(val name: String, val color: Color, val meaning: String, val tips: List<String>)
