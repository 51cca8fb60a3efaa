package com.ellavio.aisri.data.engine

import com.ellavio.aisri.data.api.CalendarActivity
import com.ellavio.aisri.data.api.LoadPoint
import com.ellavio.aisri.data.api.RiskPoint
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Client-side training-load engine over the user's run activities.
 *
 *   TSS  = duration(min)·(HR/thresholdHR)²  (zone-squared internal-load proxy,
 *                                            0.85·duration when no HR)
 *   CTL  = 42-day EWMA of daily TSS        (fitness)
 *   ATL  = 7-day EWMA of daily TSS         (fatigue)
 *   TSB  = CTL − ATL                       (form)
 */
object TrainingLoad {

    /**
     * Keeps the yyyy-MM-dd part of an ISO timestamp so it matches LocalDate.toString() keys.
     * Shorter strings pass through unchanged, match no key and are dropped.
     */
    private fun dateKey(iso: String) = if (iso.length >= 10) iso.substring(0, 10) else iso

    /** TSS for one activity, zone-squared when HR is available. */
    private fun tssFor(a: CalendarActivity, thresholdHr: Int): Double {
        val durMin = a.movingTimeS / 60.0
        // Zero or negative moving time contributes no load, even when HR is present.
        if (durMin <= 0) return 0.0
        val avgHr = a.averageHr
        // 0.85·duration fallback when no HR; (HR/HRmax)² zone-squared when present.
        val intensity = if (avgHr != null && avgHr > 0 && thresholdHr > 0) {
            val p = avgHr / thresholdHr
            p * p
        } else {
            // Runs without HR count as 0.85 intensity, so 60 min becomes 51 TSS.
            0.85
        }
        // For example, 60 min at exactly threshold HR gives 60 TSS.
        return durMin * intensity
    }

    fun compute(
        activities: List<CalendarActivity>,
        days: Int = 90,
        ageYears: Int?,
    ): List<LoadPoint> {
        // For example, age 40 gives 208 − 28 = 180. An unknown age falls back to 190, which gives
        // a threshold of 162 (161.5 rounded).
        val hrMax = if (ageYears != null && ageYears > 0) (208 - 0.7 * ageYears).roundToInt() else 190
        val thresholdHr = (hrMax * 0.85).roundToInt()

        // Run-only daily TSS sum, zero-filled across the window.
        val runs = activities.filter { it.sportType == "Run" }
        val today = LocalDate.now()
        // The window is inclusive at both ends, so 90 days yields 91 points.
        val start = today.minusDays(days.toLong())
        val daily = LinkedHashMap<String, Double>()
        var d = start
        // Rest days are zero-filled so CTL and ATL keep decaying through them instead of skipping
        // them.
        while (!d.isAfter(today)) { daily[d.toString()] = 0.0; d = d.plusDays(1) }
        for (a in runs) {
            val key = dateKey(a.startDate)
            // Runs dated outside the window are ignored.
            if (key in daily) daily[key] = (daily[key] ?: 0.0) + tssFor(a, thresholdHr)
        }

        val cAlpha = 1.0 / 42.0
        val aAlpha = 1.0 / 7.0
        // Both start at zero at the window start, so early CTL values understate fitness until
        // history builds up.
        var ctl = 0.0
        var atl = 0.0
        val out = ArrayList<LoadPoint>()
        // ISO date strings sort lexically in chronological order, which the EWMA depends on.
        for (key in daily.keys.sorted()) {
            val tss = daily[key] ?: 0.0
            // For example, one 100 TSS day from zero lifts CTL to about 2.4 and ATL to about 14.3.
            ctl += cAlpha * (tss - ctl)
            atl += aAlpha * (tss - atl)
            // TSB is taken from unrounded CTL and ATL, and only then rounded.
            out.add(LoadPoint(key, round1(tss), round1(ctl), round1(atl), round1(ctl - atl)))
        }
        return out
    }

    /**
     * Heuristic fatigue-risk (0–100) from each day's TSB + ATL/CTL ratio.
     */
    fun risk(load: List<LoadPoint>): List<RiskPoint> = load.map { p ->
        var r = when {
            p.tsb > 5 -> 10
            p.tsb > -5 -> 20
            p.tsb > -15 -> 40
            p.tsb > -25 -> 60
            else -> 80
        }
        // The guard skips the ratio when there is no fitness yet, avoiding division by zero.
        if (p.ctl > 0) {
            val ratio = p.atl / p.ctl
            if (ratio > 1.5) r += 15 else if (ratio > 1.3) r += 5
        }
        r = r.coerceIn(0, 100)
        // Base scores of 10 and 20 are low, 40 is moderate, and 60 and 80 are high. A ratio bonus
        // can push 20 to 35, which is moderate.
        val band = when {
            r < 25 -> "low"; r < 55 -> "moderate"; else -> "high"
        }
        RiskPoint(p.date, r, band)
    }

    /**
     * Rounds to one decimal, for example 12.345 becomes 12.3.
     */
    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0
}
