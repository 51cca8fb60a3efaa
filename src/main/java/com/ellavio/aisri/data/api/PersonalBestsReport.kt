/*
 * Bundles running totals, standout runs, race records and achievements, with achievements
 * defaulting to empty.
 */
package com.ellavio.aisri.data.api

data class PersonalBestsReport(
    val runsCount: Int?,
    val lifetimeKm: Double?,
    val totalActivities: Int?,
    val bestWeekKm: Double?,
    val longestRun: PbRun?,
    val fastestPace: PbRun?,
    val fastestPaceLabel: String?,
    val races: List<RaceRecord>,
    val achievements: List<Achievement> = emptyList(),
) {
    /**
     * True if runsCount or bestWeekKm exceeds zero, any race has actualTime, or longestRun has
     * distKm.
     */
    val hasAny: Boolean
        get() =
            ((runsCount ?: 0) > 0) ||
                races.any { it.actualTime != null } ||
                longestRun?.distKm != null ||
                ((bestWeekKm ?: 0.0) > 0.0)
}
