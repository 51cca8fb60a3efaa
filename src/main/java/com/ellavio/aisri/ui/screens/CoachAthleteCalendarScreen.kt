/*
 * The coach's view of one athlete's month as a list of day cards rather than a grid. A
 * LaunchedEffect reloads the month when year, month or CoachCalRefresh.token changes. Tapping a
 * day records selectedDay, invokes AthleteClick with "day", and then writes that day's plan and
 * first completed run into CoachDaySel. The Add menu hands AthleteClick the "custom" key instead,
 * and a completed run's line opens that run through onSelect.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CoachCalendar
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import java.time.LocalDate
import java.time.YearMonth

/**
 * The coach's view of the selected athlete's ([CoachAthleteSel]) month: planned sessions and completed runs.
 * A day opens the day editor ([onAction]) through [AthleteClick]; a completed run opens its detail ([onSelect]).
 */
@Composable
fun CoachAthleteCalendarScreen(onBack: () -> Unit, onAction: () -> Unit, onSelect: (Long) -> Unit) {
    // Not remembered; it only seeds the starting month.
    val today = LocalDate.now()
    val year = remember { mutableStateOf(today.year) }
    val month = remember { mutableStateOf(today.monthValue) }
    val selectedDay = remember { mutableStateOf<Int?>(null) }
    val addOpen = remember { mutableStateOf(false) }
    var cal by remember { mutableStateOf<CoachCalendar?>(null) }
    val athleteId = CoachAthleteSel.id ?: ""
    // A failed request leaves cal null, and every day card is still listed, with no plans or runs.
    LaunchedEffect(year.value, month.value, CoachCalRefresh.token) {
        val token = Session.token ?: return@LaunchedEffect
        cal = runCatching { ApiClient.coachAthleteCalendar(token, athleteId, year.value, month.value) }.getOrNull()
    }
    val ym = YearMonth.of(year.value, month.value)
    Column(Modifier.fillMaxSize().ellavioBg()) {
        // The title uses the server's name first, then the selected athlete's name, then fixed
        // text.
        DetailTopBar(title = cal?.name ?: CoachAthleteSel.name ?: "Athlete calendar", onBack = onBack, end = {
            Box {
                TextButton(onClick = { addOpen.value = true }) { Text("Add", color = ellavioCyan) }
                DropdownMenu(expanded = addOpen.value, onDismissRequest = { addOpen.value = false }) {
                    // AthleteClick receives selectedDay, which is null until a day card has been
                    // tapped, along with the viewed month.
                    DropdownMenuItem(text = { Text("Session on the selected day") },
                        onClick = AthleteClick(athleteId, "custom", onAction, addOpen, selectedDay, year, month))
                }
            }
        })
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            // YearMonth rolls the year over, so January 2024 minus one month is December 2023.
            TextButton(onClick = { ym.minusMonths(1).let { year.value = it.year; month.value = it.monthValue } }) { Text("‹ Prev") }
            // Built from the English enum name whatever the locale, so MARCH becomes "March".
            Text("${ym.month.name.lowercase().replaceFirstChar { it.uppercase() }} ${ym.year}", color = ellavioText,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(top = 12.dp))
            TextButton(onClick = { ym.plusMonths(1).let { year.value = it.year; month.value = it.monthValue } }) { Text("Next ›") }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one card per day of the month, for example 29 cards for February 2024.
            for (d in 1..ym.lengthOfMonth()) {
                // Only the first plan on a day is shown and stored.
                val plan = cal?.plans?.firstOrNull { it.dayNum == d }
                // Completed runs are grouped by day number, and a day with no entry gives an empty
                // list.
                val runs = cal?.completed?.get(d).orEmpty()
                EllavioCard(Modifier.fillMaxWidth().clickable {
                    selectedDay.value = d
                    AthleteClick(athleteId, "day", onAction, addOpen, selectedDay, year, month)()
                    // These two fields are written after AthleteClick has run, so they replace
                    // whatever it left there with this day's plan and first run, or null when
                    // there is none.
                    CoachDaySel.plan = plan
                    CoachDaySel.completedId = runs.firstOrNull()?.id
                }) {
                    Column {
                        // A 5th that falls on a Tuesday reads "05 · TUE".
                        Text("%02d".format(d) + " · " + ym.atDay(d).dayOfWeek.name.take(3), color = ellavioTextDim, fontSize = 12.sp)
                        if (plan != null) Text(plan.label ?: plan.title, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Each run line has its own click handler, so tapping it opens that run
                        // rather than the day.
                        runs.forEach { r ->
                            Text("✓ ${r.name} · ${"%.2f".format(r.distanceKm)} km", color = ellavioGreenText, fontSize = 13.sp,
                                modifier = Modifier.clickable { onSelect(r.id) })
                        }
                    }
                }
            }
        }
    }
}
