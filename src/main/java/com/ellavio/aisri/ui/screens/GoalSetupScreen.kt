/*
 * Collects a race, a target time and a race date as text states, and turns them into seconds with
 * targetSeconds and into an ISO date with targetDate. Both buttons stay disabled until the date is
 * valid and the time is above zero. "Check feasibility" sets the checking flag and launches
 * GoalSetupPreviewCoroutine, which is given every field state plus the preview and checking
 * states. "Save goal" sets the saving flag and launches GoalSetupSaveCoroutine with onComplete and
 * the saving state. The preview card shows only those GoalProgress fields that are non-null.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.api.GoalProgress
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrangeText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import kotlinx.coroutines.launch
import java.time.LocalDate

/** Races the goal can be set for: display label to race code. */
internal val RACES = listOf(
    "5K" to "5k",
    "10K" to "10k",
    "Half marathon" to "half_marathon",
    "Marathon" to "marathon",
)

/** The target time h:mm:ss in seconds; an empty or non-numeric field counts as 0. */
internal fun targetSeconds(h: MutableState<String>, m: MutableState<String>, s: MutableState<String>): Int =
    (h.value.toIntOrNull() ?: 0) * 3600 + (m.value.toIntOrNull() ?: 0) * 60 + (s.value.toIntOrNull() ?: 0)

/** The race date as yyyy-mm-dd, or null while the fields don't form a date. */
internal fun targetDate(yyyy: MutableState<String>, mm: MutableState<String>, dd: MutableState<String>): String? =
    runCatching { LocalDate.of(yyyy.value.toInt(), mm.value.toInt(), dd.value.toInt()).toString() }.getOrNull()

/** Race goal setup: race, target time and date; a feasibility preview, then save. */
@Composable
fun GoalSetupScreen(onBack: () -> Unit, onComplete: () -> Unit) {
    // Holds a race code, not a label; it starts at the last RACES entry, "marathon".
    val race = remember { mutableStateOf(RACES.last().second) }
    // OpenRaceMenu, CloseRaceMenu and the menu content all share this state.
    val raceMenuOpen = remember { mutableStateOf(false) }
    // Time fields are kept as raw text; e.g. h "3", m "30", s "" gives 3·3600 + 30·60 + 0 = 12600
    // seconds.
    val h = remember { mutableStateOf("") }
    val m = remember { mutableStateOf("") }
    val s = remember { mutableStateOf("") }
    val yyyy = remember { mutableStateOf("") }
    val mm = remember { mutableStateOf("") }
    val dd = remember { mutableStateOf("") }
    // Stays null, with no card shown, until a feasibility result is stored here.
    val preview = remember { mutableStateOf<GoalProgress?>(null) }
    val checking = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from the raw fields. A month of "13" makes LocalDate.of
    // throw, so targetDate is null and both buttons stay disabled; an all-zero or empty time also
    // fails the > 0 test.
    val ready = targetDate(yyyy, mm, dd) != null && targetSeconds(h, m, s) > 0

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Race goal", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Maps the stored code back to its display label; a code missing from RACES is shown
            // as is.
            val label = RACES.firstOrNull { it.second == race.value }?.first ?: race.value
            Text(GoalHeaderRaceLabel(label), color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)

            SectionLabel("Race", color = ellavioCyan)
            Box {
                // The Box anchors the DropdownMenu to this card, and tapping the card opens it
                // through OpenRaceMenu.
                EllavioCard(Modifier.fillMaxWidth().clickable(onClick = OpenRaceMenu(raceMenuOpen))) {
                    Text("$label  ▾", color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // Tapping outside the menu closes it through CloseRaceMenu.
                DropdownMenu(expanded = raceMenuOpen.value, onDismissRequest = CloseRaceMenu(raceMenuOpen)) {
                    GoalSetupRaceMenuContent(race, raceMenuOpen)
                }
            }

            SectionLabel("Target time (h:mm:ss)", color = ellavioCyan)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field gets its own input handler that writes to the matching state.
                PlanField(h.value, GoalHourInput(h), "h", Modifier.weight(1f))
                PlanField(m.value, GoalMinuteInput(m), "min", Modifier.weight(1f))
                PlanField(s.value, GoalSecondInput(s), "sec", Modifier.weight(1f))
            }

            SectionLabel("Race date", color = ellavioCyan)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The year field gets 1.4 times the weight of month and day.
                PlanField(yyyy.value, GoalYearInput(yyyy), "Year", Modifier.weight(1.4f))
                PlanField(mm.value, GoalMonthInput(mm), "Month", Modifier.weight(1f))
                PlanField(dd.value, GoalDayInput(dd), "Day", Modifier.weight(1f))
            }

            // The button is disabled while a check is running, so repeated taps can't start
            // overlapping requests. The flag is set before launching, so the button disables on
            // the next recomposition.
            PlanButton(if (checking.value) "Checking…" else "Check feasibility", enabled = ready && !checking.value, color = ellavioCyan) {
                checking.value = true
                // The coroutine receives the states themselves, not snapshots of their values.
                scope.launch { GoalSetupPreviewCoroutine(race, h, m, s, yyyy, mm, dd, preview, checking)() }
            }

            preview.value?.let { p ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        SectionLabel("Feasibility", color = ellavioCyan)
                        // Underscores in the race type become spaces, e.g. "half_marathon" → "half
                        // marathon".
                        p.raceType?.let { Text(GoalProgressRaceLabel(it.replace('_', ' ')), color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                        p.verdict?.let { Text(it, color = ellavioBlue, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                        p.goalTime?.let { Text("Goal $it", color = ellavioText, fontSize = 14.sp) }
                        p.currentTime?.let { Text("Current estimate $it", color = ellavioTextDim, fontSize = 13.sp) }
                        p.achievableTime?.let { Text("Achievable by race day $it", color = ellavioTextDim, fontSize = 13.sp) }
                        // Formatted to one decimal, e.g. 12.34 → "12.3"; String.format uses the
                        // default locale, so the separator may be a comma.
                        p.improvementPct?.let { Text("Improvement needed ${"%.1f".format(it)}%", color = ellavioTextDim, fontSize = 13.sp) }
                        // The line appears if either count is known, and a missing one shows a
                        // dash. E.g. weeksNeeded 12 and weeksToRace null → "Weeks needed 12 ·
                        // weeks to race —".
                        if (p.weeksNeeded != null || p.weeksToRace != null) {
                            Text("Weeks needed ${p.weeksNeeded ?: "—"} · weeks to race ${p.weeksToRace ?: "—"}", color = ellavioTextDim, fontSize = 13.sp)
                        }
                        p.message?.let { Text(it, color = ellavioText, fontSize = 13.sp) }
                        // Each limiter is drawn as its own bullet line in orange.
                        p.limiters.forEach { Text("• $it", color = ellavioOrangeText, fontSize = 12.sp) }
                    }
                }
            }

            // Same guard as the check button: saving disables it, and it also needs a ready form.
            PlanButton(if (saving.value) "Saving…" else "Save goal", enabled = ready && !saving.value, color = ellavioGreen) {
                saving.value = true
                // onComplete is handed to the save coroutine, not called here.
                scope.launch { GoalSetupSaveCoroutine(onComplete, race, h, m, s, yyyy, mm, dd, saving)() }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
