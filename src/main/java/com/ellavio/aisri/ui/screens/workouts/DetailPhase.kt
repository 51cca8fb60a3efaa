/*
 * Three mutually exclusive phases; any exhaustive when over DetailPhase must handle each.
 */
package com.ellavio.aisri.ui.screens.workouts

internal enum class DetailPhase { LOADING, ERROR, READY }
