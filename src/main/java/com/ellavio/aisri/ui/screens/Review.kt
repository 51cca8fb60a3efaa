/*
 * Carries the figures for a training review: fitness and weekly volume now versus then with their
 * series, run totals, personal bests and narrative text.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.PersonalBest

internal data class Review(
    val fitnessNow: Int,
    val fitnessThen: Int,
    val fitnessSeries: List<Float>,
    val volNowWk: Int,
    val volThenWk: Int,
    val volSeries: List<Float>,
    val engineNow: Int?,
    val totalKm: Int,
    val runs: Int,
    val longestKm: Double,
    val biggestWeekKm: Int,
    val formToday: Int,
    val pbs: List<PersonalBest>,
    val narrative: String,
)
