/*
 * Holds fixed, in-memory values for the app's screens: an athlete summary, six pillar scores with
 * theme colours, a training week, health metrics, a workout with segments and splits, recent
 * activities, a calendar month and a gym session. Nested data classes give each kind of record its
 * fields. All values are read-only and built once, on first access to the object, so no call order
 * is needed.
 */
package com.ellavio.aisri.data

import androidx.compose.ui.graphics.Color
import com.ellavio.aisri.ui.theme.ellavioOrangeLine
import com.ellavio.aisri.ui.theme.pillarAlignment
import com.ellavio.aisri.ui.theme.pillarBalance
import com.ellavio.aisri.ui.theme.pillarMobility
import com.ellavio.aisri.ui.theme.pillarRom
import com.ellavio.aisri.ui.theme.pillarRunning
import com.ellavio.aisri.ui.theme.pillarStrength

/** Placeholder data mirroring the design. */
object Mock {
    const val athleteName = "Alex"
    const val dateLabel = "Tuesday 17-06-2025"
    /**
     * Set directly, not computed from pillars, whose scores average 464/6 ≈ 77.3.
     */
    const val aisriIndex = 82
    const val aisriDelta = 3
    const val readiness = 84

    /**
     * Each entry pairs a label, an integer score and a theme colour, kept in the order written.
     */
    val pillars = listOf(
        Pillar("Running", 82, pillarRunning),
        Pillar("Strength", 71, pillarStrength),
        Pillar("Balance", 90, pillarBalance),
        Pillar("ROM", 68, pillarRom),
        Pillar("Mobility", 74, pillarMobility),
        Pillar("Alignment", 79, pillarAlignment),
    )

    /**
     * With weekDone 32 against this target of 45, the week stands at about 71%.
     */
    const val weekTarget = 45
    const val weekDone = 32
    /**
     * Read as a zero-based index into weekBars, 3 selects the fourth value, 14.
     */
    const val weekTodayIndex = 3

    // km per day, Mon..Sun (0..14 scale)
    val weekBars = listOf(6, 10, 8, 14, 4, 0, 0)

    /**
     * Only MON has done set, and only FRI and SUN have rest set.
     */
    data class PlanDay(val day: String, val date: String, val title: String, val detail: String, val done: Boolean, val rest: Boolean)

    val planWeek = listOf(
        PlanDay("MON", "16", "Easy Run", "6 km · Zone 2", true, false),
        PlanDay("TUE", "17", "Tempo Run", "8 km · 4:45/km", false, false),
        PlanDay("WED", "18", "Strength + Mobility", "45 min", false, false),
        PlanDay("THU", "19", "Intervals", "6 × 800m", false, false),
        PlanDay("FRI", "20", "Rest", "Recovery day", false, true),
        PlanDay("SAT", "21", "Long Run", "18 km · Zone 2", false, false),
        PlanDay("SUN", "22", "Rest + Mobility", "30 min", false, true),
    )

    /**
     * Value and delta stay strings so they show as written, such as "7.4" and "+0.3"; deltaUp is
     * its own flag, not parsed from the sign.
     */
    data class Metric(val label: String, val value: String, val unit: String, val deltaUp: Boolean, val delta: String)

    val metrics = listOf(
        Metric("VO₂max", "54", "ml/kg", true, "+1.2"),
        Metric("Resting HR", "48", "bpm", false, "-2"),
        Metric("HRV", "72", "ms", true, "+5"),
        Metric("Sleep", "7.4", "hrs", true, "+0.3"),
    )

    // --- Workout detail mock ---
    data class Segment(val label: String, val detail: String, val color: Color)
    data class Workout(
        val title: String, val distance: String, val target: String, val zone: String,
        val segments: List<Segment>,
    )

    /**
     * Segment distances 1.5 + 5 + 1.5 add up to the 8 km given, but both are plain strings, so
     * nothing checks the match.
     */
    val todayWorkout = Workout(
        title = "Tempo Run", distance = "8 km", target = "4:45 /km", zone = "Zone 3–4",
        segments = listOf(
            Segment("Warm-up", "1.5 km easy · Zone 1–2", pillarBalance),
            Segment("Tempo block", "5 km @ 4:45/km · Zone 3–4", ellavioOrangeLine),
            Segment("Cool-down", "1.5 km easy · Zone 1", pillarRom),
        ),
    )

    /**
     * Stored, not derived from hr: split 6 has the highest hr, 165, yet frac 0.97.
     */
    data class Split(val km: Int, val pace: String, val hr: Int, val frac: Float) // frac 0..1
    val splits = listOf(
        Split(1, "4:58", 148, 0.72f), Split(2, "4:49", 156, 0.86f), Split(3, "4:45", 162, 0.95f),
        Split(4, "4:44", 164, 1.00f), Split(5, "4:46", 161, 0.93f), Split(6, "4:43", 165, 0.97f),
        Split(7, "4:51", 158, 0.83f), Split(8, "5:02", 150, 0.66f),
    )

    /**
     * Index 0 is Z1; the five values total 38 minutes.
     */
    val zoneMinutes = listOf(3, 9, 16, 8, 2) // Z1..Z5 minutes
    data class Activity(val title: String, val date: String, val distance: String, val pace: String, val time: String)
    val recentActivities = listOf(
        Activity("Tempo Run", "Today · 7:12 AM", "8.0 km", "4:48/km", "38:24"),
        Activity("Easy Run", "Yesterday", "6.2 km", "5:36/km", "34:43"),
        Activity("Long Run", "Sat 21 Jun", "18.0 km", "5:21/km", "1:36:18"),
        Activity("Intervals", "Thu 19 Jun", "9.4 km", "4:30/km", "42:18"),
    )

    // --- Calendar mock ---
    val calendarMonth = "June 2025"
    /**
     * Keys of calendarSessions are day numbers from 1 to calendarDays; days with no key have no
     * session.
     */
    val calendarFirstWeekday = 0
    val calendarDays = 30
    val calendarSessions: Map<Int, String> = mapOf(
        2 to "run", 4 to "strength", 6 to "hard", 8 to "run", 10 to "run", 13 to "hard",
        16 to "run", 17 to "hard", 18 to "strength", 19 to "hard", 21 to "run", 24 to "run",
        26 to "hard", 28 to "run",
    )

    // --- Gym session mock ---
    data class Exercise(val name: String, val sets: String, val detail: String, val muscles: String)
    /**
     * Sets is a string so it can hold counts with units, such as "3 × 30s".
     */
    val gymSession = listOf(
        Exercise("Back Squat", "4 × 6", "@ RPE 7 · 90s rest", "Quads · Glutes"),
        Exercise("Romanian Deadlift", "3 × 8", "Tempo 3-1-1", "Hamstrings · Glutes"),
        Exercise("Single-leg Calf Raise", "3 × 12", "Each side", "Calves · Soleus"),
        Exercise("Copenhagen Plank", "3 × 30s", "Each side", "Adductors · Core"),
        Exercise("Pallof Press", "3 × 10", "Anti-rotation", "Core · Obliques"),
    )
    /**
     * A list of pairs rather than a map, so order is kept; every load lies between 0.30 and 0.92.
     */
    val muscleLoad = listOf("Quads" to 0.85f, "Hamstrings" to 0.62f, "Calves" to 0.92f, "Glutes" to 0.55f, "Core" to 0.40f, "Hip flexors" to 0.70f, "Adductors" to 0.30f, "Lower back" to 0.48f)
}
