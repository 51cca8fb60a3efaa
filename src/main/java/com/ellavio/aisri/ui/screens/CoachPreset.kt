package com.ellavio.aisri.ui.screens

/**
 * A coach workout preset: label, workout type, zone and an optional distance (km) or duration (min).
 */
internal data class CoachPreset(val label: String, val type: String, val zone: String, val km: Double?, val min: Int?)
