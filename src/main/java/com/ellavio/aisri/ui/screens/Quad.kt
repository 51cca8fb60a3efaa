/*
 * Holds a tip with its integer score, assessed flag and integer potential.
 */
package com.ellavio.aisri.ui.screens

internal data class Quad(
    val tip: Tip,
    val score: Int,
    val assessed: Boolean,
    val potential: Int,
)
