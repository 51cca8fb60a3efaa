/*
 * Shows the signed-in athlete's own training month as a six-week grid, with a summary line above
 * it, a detail card for the tapped day and a menu to build a session. A LaunchedEffect loads the
 * viewed month and then its two neighbours. Every result goes through merge into one remembered
 * map, acc, and the copy of that map in gridDays is what the grid reads. days holds only the
 * viewed month, for the summary line. Changing year or month (through shift), retry or
 * CoachCalRefresh.token restarts the load, and openBuilder fills CoachDaySel for a self-owned
 * session before it calls the navigation callback.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.CalDay
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.CancellationException
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** Month grid of planned and completed days; the neighbouring months fill the grid's edges. */
@Composable
fun CalendarScreen(
    onBack: () -> Unit,
    onDay: (String) -> Unit,
    onActivity: (Long) -> Unit,
    onBuildWorkout: () -> Unit,
) {
    // Remembered with no keys, so "today" and its bordered cell stay fixed while the screen stays
    // in composition, even past midnight.
    val now = remember { LocalDate.now() }
    val year = remember { mutableStateOf(now.year) }
    val month = remember { mutableStateOf(now.monthValue) }
    // Holds only the viewed month's days; it feeds the completed count and the km total, not the
    // grid.
    val days = remember { mutableStateOf<List<CalDay>>(emptyList()) }
    // A plain map, so changing it does not recompose anything. It only grows as months are loaded
    // and is never cleared here, so going back to a month shows its cached days at once.
    val acc = remember { mutableMapOf<LocalDate, CalDay>() }
    // The published copy of acc that the grid and the day card read; merge is the only place that
    // writes it.
    val gridDays = remember { mutableStateOf<Map<LocalDate, CalDay>>(emptyMap()) }
    val selectedDate = remember { mutableStateOf<LocalDate?>(null) }
    val addOpen = remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Bumping this value changes an effect key and runs the whole load again.
    var retry by remember { mutableStateOf(0) }

    // A change to any key cancels the coroutine still loading the old month and starts a new one.
    LaunchedEffect(year.value, month.value, retry, CoachCalRefresh.token) {
        // Without a session token nothing loads, and the grid keeps whatever it already shows.
        val tok = Session.token ?: return@LaunchedEffect
        // Read once, so the merges below file days under the month this run started with.
        val y = year.value; val m = month.value
        failed = false
        try {
            val fresh = fetchCurrentMonth(tok, year, month, days, acc, gridDays)
            // days is replaced and merged only on success; on failure it keeps what it held, which
            // is empty after shift.
            days.value = fresh
            merge(acc, gridDays, y, m, fresh)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that moving to another month mid-load is not shown as a
            // load error.
            throw e
        } catch (_: Throwable) {
            // Any other failure shows LoadError, and the neighbouring months are still fetched
            // below.
            failed = true
        }
        // LocalDate handles the year boundary: for January 2024 the previous month is December
        // 2023 and the next is February 2024. These months fill the grid's leading and trailing
        // cells.
        val prev = LocalDate.of(y, m, 1).minusMonths(1)
        merge(acc, gridDays, prev.year, prev.monthValue, fetchPrevMonth(tok, prev.year, prev.monthValue, acc, gridDays))
        val next = LocalDate.of(y, m, 1).plusMonths(1)
        merge(acc, gridDays, next.year, next.monthValue, fetchNextMonth(tok, next.year, next.monthValue, acc, gridDays))
    }

    // Called with -1 or 1. It clears the selection and days so the card and the summary do not
    // show the old month while the new one loads. gridDays is left as it is, so cached cells stay
    // visible, and writing year and month restarts the effect.
    fun shift(by: Long) {
        val d = LocalDate.of(year.value, month.value, 1).plusMonths(by)
        selectedDate.value = null
        days.value = emptyList()
        year.value = d.year; month.value = d.monthValue
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Calendar", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val first = LocalDate.of(year.value, month.value, 1)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("‹", color = ellavioBlue, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { shift(-1) }.padding(horizontal = 14.dp))
                Text("${first.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${first.year}",
                    color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                Text("›", color = ellavioBlue, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { shift(1) }.padding(horizontal = 14.dp))
            }
            // Null distances count as zero, so three completed days of 5.0 km, no distance and
            // 7.26 km give "3 completed · 12.3 km".
            val done = days.value.filter { it.completed }
            Text("${done.size} completed · ${"%.1f".format(done.sumOf { it.activityKm ?: 0.0 })} km",
                color = ellavioTextMute, fontSize = 13.sp)
            // Shown above the grid; retry restarts the effect, which clears the flag before it
            // tries again.
            if (failed) LoadError(onRetry = { retry++ }, modifier = Modifier.fillMaxWidth())

            // ── Month grid ───────────────────────────
            val mondayFirst = Session.weekStartsMonday
            // DayOfWeek runs from Monday = 1 to Sunday = 7. For a month that starts on a
            // Wednesday, Monday-first gives a lead of 2 and Sunday-first gives 3 % 7 = 3. A month
            // that starts on a Sunday gives 6 and 0.
            val lead = if (mondayFirst) first.dayOfWeek.value - 1 else first.dayOfWeek.value % 7
            // The first cell, which can fall in the previous month. Six rows of seven always cover
            // the month, because the largest lead (6) plus 31 days uses 37 of the 42 cells.
            val start = first.minusDays(lead.toLong())
            // The header letters are taken from the days of start's week, so they follow the
            // chosen first weekday.
            Row(Modifier.fillMaxWidth()) {
                (0 until 7).forEach { i ->
                    Text(start.plusDays(i.toLong()).dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                        color = ellavioTextMute, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
                }
            }
            (0 until 6).forEach { w ->
                Row(Modifier.fillMaxWidth()) {
                    (0 until 7).forEach { i ->
                        val date = start.plusDays((w * 7 + i).toLong())
                        // Days from neighbouring months show markers only if their month has been
                        // merged.
                        val d = gridDays.value[date]
                        // Days outside the viewed month get the muted number colour.
                        val inMonth = date.monthValue == month.value
                        val selected = selectedDate.value == date
                        // The selected day gets a filled background, today gets a cyan border, and
                        // a tap only selects the day.
                        Column(
                            Modifier.weight(1f).aspectRatio(0.8f).padding(2.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) ellavioSurfaceAlt else Color.Transparent)
                                .then(if (date == now) Modifier.border(1.dp, ellavioCyan, RoundedCornerShape(10.dp)) else Modifier)
                                .clickable { selectedDate.value = date },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text("${date.dayOfMonth}", color = if (inMonth) ellavioText else ellavioTextMute,
                                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            // Completion is checked first, so a planned day that was also run
                            // shows only the tick. A plan without a letter shows a dot. The 14 dp
                            // spacer keeps cells without a marker the same height as the others.
                            when {
                                d?.completed == true -> Text("✓", color = ellavioGreenText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                d?.plannedType != null -> Text(d.plannedLetter ?: "•", color = ellavioBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                else -> Spacer(Modifier.height(14.dp))
                            }
                        }
                    }
                }
            }

            // ── Selected day ──────────────────────────
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The label shows the selected date in ISO form, such as 2024-03-05.
                SectionLabel(selectedDate.value?.toString() ?: "Pick a day", color = ellavioCyan, modifier = Modifier.weight(1f))
                Box {
                    Text("+ add", color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { addOpen.value = true }.padding(6.dp))
                    DropdownMenu(expanded = addOpen.value, onDismissRequest = { addOpen.value = false }) {
                        DropdownMenuItem(
                            text = { Text("Build a session") },
                            onClick = OpenBuilderOnClick(now, "run", addOpen, selectedDate, year, month, onBuildWorkout),
                        )
                    }
                }
            }
            // The card appears only once a day is picked. If nothing is loaded for that date, d is
            // null and the card says "Nothing planned".
            selectedDate.value?.let { date ->
                val d = gridDays.value[date]
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (d?.plannedType != null) {
                            // Falls back to the raw planned type when there is no label.
                            Text("Planned: ${d.plannedLabel ?: d.plannedType}", color = ellavioText,
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            d.plannedLines.forEach { Text(it, color = ellavioTextDim, fontSize = 13.sp) }
                            if (d.timeTrial) Text("Time trial", color = ellavioOrangeText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        } else {
                            Text("Nothing planned", color = ellavioTextMute, fontSize = 14.sp)
                        }
                        if (d?.completed == true) {
                            // The km part is added only when a distance exists, for example
                            // "Completed: Morning run · 8.0 km".
                            Text("Completed: ${d.activityName ?: "Activity"}" + (d.activityKm?.let { " · ${"%.1f".format(it)} km" } ?: ""),
                                color = ellavioGreen, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                            // onDay receives the date as an ISO string.
                            Text("Open day", color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { onDay(date.toString()) }.padding(vertical = 6.dp))
                            // The "View run" link appears only when the day has an activity id.
                            d?.activityId?.let { id ->
                                Text("View run", color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.clickable { onActivity(id) }.padding(vertical = 6.dp))
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Puts one month's days into the shared map and publishes it to the grid. */
internal fun merge(
    acc: MutableMap<LocalDate, CalDay>, gridDays: MutableState<Map<LocalDate, CalDay>>,
    y: Int, m: Int, cached: List<CalDay>,
) {
    // Each entry is keyed by its day of month within y and m, and it replaces any earlier entry
    // for that date. LocalDate.of throws DateTimeException for a day that does not exist in that
    // month.
    cached.forEach { acc[LocalDate.of(y, m, it.day)] = it }
    // toMap gives the state a new map object, which is what triggers recomposition. An empty list
    // still republishes the same contents.
    gridDays.value = acc.toMap()
}

/** Opens the day-session builder for the athlete's own [seed] date. */
internal fun openBuilder(onOpenBuilder: () -> Unit, seed: LocalDate, key: String) {
    // Every field is assigned before onOpenBuilder runs, so none of the previous athlete, plan or
    // completed run carries over into the session it opens.
    CoachDaySel.athleteId = null
    CoachDaySel.dateIso = seed.toString()
    CoachDaySel.plan = null
    CoachDaySel.completedId = null
    CoachDaySel.editable = true
    CoachDaySel.seed = key
    CoachDaySel.selfMode = true
    onOpenBuilder()
}
