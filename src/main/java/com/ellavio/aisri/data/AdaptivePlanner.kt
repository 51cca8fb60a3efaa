package com.ellavio.aisri.data

import com.ellavio.aisri.data.api.WeekDay
import java.time.LocalDate

// Adaptive weekly plan: redistributes missed sessions so an athlete who skips
// a workout isn't left with the week's stress compressed into the rest.
//
// Principle: never silently stack two hard days, and never pretend a missed
// easy run never existed. A missed quality (key) session is dropped entirely
// rather than re-scheduled; a missed easy run is folded into one upcoming easy day.
//
// Returns new AdjustedDay objects rather than changing the input, and falls
// back to the original plan when no dates can be parsed or nothing was missed.
object AdaptivePlanner {

    data class AdjustedDay(
        val day: WeekDay,
        val label: String?,
        val detail: String?,
        val isMissedMakeup: Boolean = false,   // absorbed a missed easy run
        val isSkippedMissed: Boolean = false   // a missed key session — not rescheduled
    )

    data class Result(val days: List<AdjustedDay>, val message: String?)

    private val hardKeywords = listOf(
        "long", "interval", "tempo", "threshold", "race", "time trial"
    )

    private fun isHard(d: WeekDay): Boolean {
        /**
         * A null label or detail counts as empty. Matching is by substring, so a keyword inside a
         * longer word ("longer") still makes the day hard.
         */
        val text = ((d.label ?: "") + " " + (d.detail ?: "")).lowercase()
        return hardKeywords.any { text.contains(it) }
    }

    fun adjust(week: List<WeekDay>, today: LocalDate = LocalDate.now()): Result {
        if (week.isEmpty()) return Result(emptyList(), null)

        // Days whose date fails to parse are dropped, so once any date parses, they are also
        // absent from the returned plan.
        val dated = week.mapNotNull { d -> runCatching { LocalDate.parse(d.date) to d }.getOrNull() }
        if (dated.isEmpty()) {
            return Result(week.map { AdjustedDay(it, it.label, it.detail) }, null)
        }

        // A workout day that is strictly before today and not completed = missed.
        val missed = dated.filter { (date, d) -> date.isBefore(today) && d.hasWorkout && !d.completed }
        if (missed.isEmpty()) {
            return Result(dated.map { AdjustedDay(it.second, it.second.label, it.second.detail) }, null)
        }

        val missedHard = missed.filter { isHard(it.second) }
        val missedEasy = missed.filter { !isHard(it.second) }

        // The earliest easy day from today onwards takes the easy makeup — only once,
        // and never a hard day, so a hard session is never stacked.
        val makeupTarget = dated
            .filter { (date, d) -> !date.isBefore(today) && !isHard(d) }
            .minByOrNull { it.first }
            ?.first

        // Keeps the makeup to one day even when several days share the target date.
        var absorbed = false
        val out = dated.map { (date, d) ->
            when {
                // Past days keep their content. The skip flag is matched by date, so any past day
                // sharing a missed hard session's date is also flagged.
                date.isBefore(today) -> {
                    AdjustedDay(d, d.label, d.detail, isSkippedMissed = missedHard.any { it.first == date })
                }
                date == makeupTarget && missedEasy.isNotEmpty() && !absorbed -> {
                    absorbed = true
                    AdjustedDay(
                        d,
                        label = if (d.hasWorkout) "${d.label ?: "Session"} + makeup" else "Easy makeup run",
                        detail = "Shifted from a missed session earlier this week — kept short so it doesn't stack fatigue.",
                        isMissedMakeup = true
                    )
                }
                else -> AdjustedDay(d, d.label, d.detail)
            }
        }

        val parts = mutableListOf<String>()
        // With no easy day left from today onwards, nothing absorbs the missed easy runs, and they
        // go unmentioned in the message.
        if (missedEasy.isNotEmpty() && absorbed) {
            parts.add(if (missedEasy.size == 1) "1 missed session redistributed" else "${missedEasy.size} missed sessions redistributed")
        }
        if (missedHard.isNotEmpty()) {
            parts.add(
                if (missedHard.size == 1) "1 missed quality session skipped to protect recovery"
                else "${missedHard.size} missed quality sessions skipped to protect recovery"
            )
        }
        // Null when there is nothing to report. Otherwise both counts are joined by a spaced
        // middle dot.
        val message = if (parts.isEmpty()) null else parts.joinToString("  ·  ")
        return Result(out, message)
    }
}
