/*
 * Groups activity summaries into separate lists of day, week and month entries.
 */
package com.ellavio.aisri.data.api

data class ActivitySummary(
    val days: List<SummaryDay>,
    val weeks: List<SummaryWeek>,
    val months: List<SummaryMonth>,
)
