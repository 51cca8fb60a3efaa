/*
 * Three mutually exclusive phases; any exhaustive when over LibPhase must handle each.
 */
package com.ellavio.aisri.ui.screens.workouts

internal enum class LibPhase { LOADING, ERROR, READY }
