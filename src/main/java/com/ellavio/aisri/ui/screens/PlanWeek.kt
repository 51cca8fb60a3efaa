/*
 * Holds one plan week's number, phase label, mileage and display color.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.graphics.Color

internal data class PlanWeek(val week: Int, val phase: String, val mileage: Int, val color: Color)
