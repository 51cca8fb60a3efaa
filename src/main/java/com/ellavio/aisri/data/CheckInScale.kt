package com.ellavio.aisri.data

/**
 * The daily check-in's feel and sleep answers are given as chips in user vocabulary
 * and mapped here to the numeric scale values.
 */
object CheckInScale {

    /** Feel: 1–10 scale, chips map to evenly-spaced values across it. en chip → value. */
    val FEEL_TO_1_10 = listOf("Tired" to 3, "Okay" to 5, "Good" to 7, "Great" to 9)

    /** Sleep: plain-language phrases mapped onto the 1–5 sleep scale. */
    val SLEEP_TO_1_5 = listOf("Poor" to 1, "Broken" to 2, "Slept well" to 4, "Deep" to 5)

    /**
     * Labels and values come from the same pair list, so chip order and scale values cannot drift
     * apart.
     */
    val feelLabels: List<String>  get() = FEEL_TO_1_10.map { it.first }
    val sleepLabels: List<String> get() = SLEEP_TO_1_5.map { it.first }

    /** The 1–10 scale value for a chip's en text. Unknown text throws
     *  rather than falling back to a silent default. */
    fun feelValue(label: String): Int =
        FEEL_TO_1_10.firstOrNull { it.first == label }?.second
            ?: throw IllegalArgumentException("Unknown feel chip: $label")

    /** The 1–5 scale value for a sleep-chip en text (see [feelValue]). */
    fun sleepValue(label: String): Int =
        SLEEP_TO_1_5.firstOrNull { it.first == label }?.second
            ?: throw IllegalArgumentException("Unknown sleep chip: $label")
}
