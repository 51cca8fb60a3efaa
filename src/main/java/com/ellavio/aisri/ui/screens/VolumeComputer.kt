/*
 * Sorts dated activities into twelve 7-day distance and strength buckets, six calendar-month
 * minute totals, this and last month's minutes, and minutes since the start of the week. It then
 * publishes each result to its Compose state. Every call recomputes from the given list alone.
 * Dates come from the first ten characters of date, parsed as ISO dates, and entries that fail to
 * parse are skipped.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityItem
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope

/**
 * Compute weekly and monthly volume totals from activities.
 */
internal class VolumeComputer(
    private val scope: CoroutineScope,
    private val monthMinState: MutableState<Double>,
    private val lastMonthMinState: MutableState<Double>,
    private val weeklyKmState: MutableState<List<Float>>,
    private val weeklyStrengthState: MutableState<List<Boolean>>,
    private val monthSparkState: MutableState<List<Float>>,
    private val weekMinState: MutableState<Double>,
) : (List<ActivityItem>) -> Unit {

    override fun invoke(acts: List<ActivityItem>) {

        val today = LocalDate.now()

        val km = FloatArray(12)
        val strength = BooleanArray(12)

        val minutes = FloatArray(6)

        // Counts calendar months, not 30-day spans: on March 2, an activity on February 28 gives
        // 1.
        fun monthDiff(d: LocalDate) =
            ((today.year - d.year) * 12 +
                    (today.monthValue - d.monthValue))

        var thisMonth = 0.0
        var lastMonth = 0.0

        acts.forEach { a ->

            val d = runCatching {
                LocalDate.parse(a.date.take(10))
            }.getOrNull() ?: return@forEach

            // Index 0 covers today and the six days before it; an activity 9 days ago gives 9 / 7
            // = 1. Integer division truncates toward zero, so dates up to six days ahead also land
            // in index 0.
            val w = ChronoUnit.DAYS.between(d, today).toInt() / 7

            if (w in 0..11) {

                km[w] += a.distanceKm.toFloat()

                // An entry with no distance but at least one minute marks its week as a strength
                // week.
                if (
                    a.distanceKm <= 0.0 &&
                    a.durationMin >= 1.0
                ) {
                    strength[w] = true
                }
            }

            val md = monthDiff(d)

            if (md in 0..5) {
                minutes[md] += a.durationMin.toFloat()
            }

            if (md == 0) thisMonth += a.durationMin
            if (md == 1) lastMonth += a.durationMin
        }

        monthMinState.value = thisMonth
        lastMonthMinState.value = lastMonth

        // oldest week first
        weeklyKmState.value = km.toList().reversed()

        weeklyStrengthState.value = strength.toList().reversed()

        // oldest → newest
        monthSparkState.value = minutes.toList().reversed()

        // For a Sunday start, dayOfWeek.value % 7 is 0 on Sunday and 3 on Wednesday, so the code
        // steps back to the latest Sunday.
        val startOfWeek =
            if (Session.weekStartsMonday)
                today.with(DayOfWeek.MONDAY)
            else
                today.minusDays(
                    (today.dayOfWeek.value % 7)
                        .toLong()
                )

        val weekMin = acts.filter {

            val d = runCatching {
                LocalDate.parse(it.date.take(10))
            }.getOrNull()

            d != null &&
                    !d.isBefore(startOfWeek) &&
                    !d.isAfter(today)

        }.sumOf { it.durationMin }

        weekMinState.value = weekMin
    }
}
