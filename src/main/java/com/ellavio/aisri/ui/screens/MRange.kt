package com.ellavio.aisri.ui.screens

/** Time span options with their length in days. */
internal enum class MRange(val label: String, val days: Int) {
    /**
     * Shortest to longest span; HALF is 365 / 2 rounded down to 182.
     */
    WEEK("Week", 7),
    MONTH("Month", 30),
    QUARTER("Quarter", 90),
    HALF("6 months", 182),
    YEAR("Year", 365),
}
