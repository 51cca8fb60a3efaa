/*
 * Holds one input field's key, label, hint, unit, image and number-entry flags.
 */
package com.ellavio.aisri.ui.screens

internal data class AField(
    val key: String,
    val label: String,
    val hint: String,
    val unit: String,
    val imageRes: Int,
    val decimal: Boolean = false,
    val allowNeg: Boolean = false
)
