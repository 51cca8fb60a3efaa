/*
 * Holds one pose frame's joint positions as offsets; the second knee, ankle and toe default to
 * null.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.geometry.Offset

private data class PoseFrame(
    val head: Offset, val shoulder: Offset, val hand: Offset,
    val hip: Offset, val knee: Offset, val ankle: Offset, val toe: Offset,
    val knee2: Offset? = null, val ankle2: Offset? = null, val toe2: Offset? = null,
)
