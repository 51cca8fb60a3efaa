/*
 * Intake answers with running and strength day lists, injury tags and a medical clearance flag;
 * the clearer and date default to null.
 */
package com.ellavio.aisri.data.api

data class IntakeAnswers(
    val runningHistory: String,
    val goal: String?,
    val runningDays: List<String>,
    val strengthDays: List<String>,
    val injuryTags: List<String>,
    val currentInjuries: String,
    val medicalCleared: Boolean,
    val medicalClearedBy: String? = null,
    val medicalClearedDate: String? = null,
)
