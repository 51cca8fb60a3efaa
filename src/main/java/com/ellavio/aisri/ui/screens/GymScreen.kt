/*
 * Shows this week's training load and the exercise catalogue. One effect, keyed by a retry
 * counter, loads recent activities and the drill list. weekSessions reduces the activities to this
 * week's sessions without distance; their minutes are summed, and loadFor turns the total into one
 * MuscleLoad applied equally to every muscle in SESSION_MUSCLES on the map. Drills are grouped by
 * category into collapsible cards, and the open state holds the single expanded category. Tapping
 * a drill passes its id, while "Demonstrate all" passes the category, and both are values
 * ExerciseScreen's filter matches.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityItem
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Drill
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.MuscleLoad
import com.ellavio.aisri.ui.components.MuscleMapFrontBack
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import java.time.DayOfWeek
import java.time.LocalDate

/** The muscles a runner's strength and cross-training sessions load. */
private val SESSION_MUSCLES = listOf("glutes", "quads", "hamstrings", "calves", "core")

/** A drill category as a title: "running_form" → "Running form". */
internal fun categoryTitle(c: String) = c.replace('_', ' ').replaceFirstChar { it.uppercase() }

/** This week's sessions without distance (strength, mobility, cross-training), as VolumeComputer counts them. */
private fun weekSessions(acts: List<ActivityItem>, today: LocalDate = LocalDate.now()): List<ActivityItem> {
    // The week starts on Monday if Session.weekStartsMonday, otherwise on Sunday. DayOfWeek values
    // run Monday 1 to Sunday 7, and % 7 makes Sunday 0, so a Wednesday (3) goes back 3 days and a
    // Sunday stays put. with(MONDAY) moves within the Monday-based week, so on a Sunday it goes
    // back 6 days.
    val start = if (Session.weekStartsMonday) today.with(DayOfWeek.MONDAY) else today.minusDays((today.dayOfWeek.value % 7).toLong())
    return acts.filter { a ->
        val d = runCatching { LocalDate.parse(a.date.take(10)) }.getOrNull()
        // Parses the first 10 characters as an ISO date, so a timestamp string still yields its
        // date; unparseable dates are dropped. The rest keeps sessions from the week start through
        // today inclusive, with no positive distance and at least one minute.
        d != null && !d.isBefore(start) && !d.isAfter(today) && a.distanceKm <= 0.0 && a.durationMin >= 1.0
    }
}

/** Minutes in the week → the load drawn on the muscle map. */
private fun loadFor(minutes: Double): MuscleLoad = when {
    // Bands on the week's total minutes: 30 → LOW, 60 → MODERATE; 90 is not below 90, so it gives
    // HIGH.
    minutes <= 0.0 -> MuscleLoad.NONE
    minutes < 45.0 -> MuscleLoad.LOW
    minutes < 90.0 -> MuscleLoad.MODERATE
    else -> MuscleLoad.HIGH
}

/**
 * Gym: this week's muscle load from the logged strength sessions, and the exercise catalogue by
 * focus area; one area is open at a time, and an exercise opens its demonstration.
 */
@Composable
fun GymScreen(onBack: () -> Unit, onSelectExercise: (String) -> Unit) {
    // Null until the first successful drill fetch; a failed refetch keeps the earlier list.
    val drills = remember { mutableStateOf<List<Drill>?>(null) }
    val week = remember { mutableStateOf<List<ActivityItem>>(emptyList()) }
    val weekFailed = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    // Both error views increment this counter, and either one refetches activities and drills
    // together.
    val retry = remember { mutableStateOf(0) }
    // Holds the one expanded category; null means all cards are collapsed.
    val open = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(retry.value) {
        val token = Session.token ?: return@LaunchedEffect
        loaded.value = false
        // isFailure records whether fetching or filtering threw; on failure, week keeps its
        // previous value and the card shows the error view instead.
        weekFailed.value = runCatching { week.value = weekSessions(ApiClient.activitiesList(token, 50)) }.isFailure
        // A drill failure is not recorded separately: a null list after loading finishes is what
        // selects the error view below.
        runCatching { drills.value = ApiClient.drills(token) }
        // Set only after both requests, so the drill list reads "Loading…" until the activities
        // call has also finished.
        loaded.value = true
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Gym", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    SectionLabel("Muscle load this week", color = ellavioCyan)
                    Spacer(Modifier.height(6.dp))
                    // The error replaces both the summary line and the map.
                    if (weekFailed.value) LoadError({ retry.value++ }, "Couldn't load this week's sessions.") else {
                    // Duration minutes are summed and later truncated by toInt, e.g. 44.6 + 30 =
                    // 74.6 shows as "74 min".
                    val minutes = week.value.sumOf { it.durationMin }
                    val n = week.value.size
                    // Singular for exactly one session: "1 session", but "3 sessions".
                    Text(if (n == 0) "No strength sessions logged this week."
                        else "$n session${if (n == 1) "" else "s"} · ${minutes.toInt()} min", color = ellavioText, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(10.dp))
                    // Every listed muscle gets the same band, e.g. 74.6 minutes colours all five
                    // MODERATE; zero sessions give NONE.
                    MuscleMapFrontBack(SESSION_MUSCLES.associateWith { loadFor(minutes) }, Modifier.fillMaxWidth().padding(horizontal = 40.dp))
                    }
                }
            }
            val list = drills.value
            when {
                list == null && !loaded.value -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                list == null -> LoadError({ retry.value++ }, "Couldn't load the exercises.")
                list.isEmpty() -> Text("No exercises yet.", color = ellavioTextMute, fontSize = 14.sp)
                else -> list.groupBy { it.category }.forEach { (cat, items) ->
                    EllavioCard(Modifier.fillMaxWidth()) {
                        Column {
                            // StrengthPlanCardToggle receives the category and the shared open
                            // state, so only one card can be expanded at a time.
                            Row(Modifier.fillMaxWidth().clickable(onClick = StrengthPlanCardToggle(cat, open)),
                                verticalAlignment = Alignment.CenterVertically) {
                                // Only the "mobility" category gets the mobility icon; every other
                                // category uses the strength icon.
                                EllavioIcon(if (cat == "mobility") "mobility" else "strength", size = 20.dp)
                                Spacer(Modifier.size(8.dp))
                                Text(categoryTitle(cat), Modifier.weight(1f), color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                // Shows the drill count and an arrow that points up while the card
                                // is open.
                                Text("${items.size} · ${if (open.value == cat) "▴" else "▾"}", color = ellavioTextMute, fontSize = 13.sp)
                            }
                            if (open.value == cat) {
                                items.forEach { d ->
                                    Column(Modifier.fillMaxWidth().clickable { onSelectExercise(d.id) }.padding(top = 10.dp)) {
                                        // Tapping the column above passes the drill's id, which
                                        // ExerciseScreen matches to show this single exercise.
                                        Text(d.name, color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                        Text("${d.sets} × ${d.repsText}", color = ellavioTextDim, fontSize = 12.sp)
                                    }
                                }
                                // Passes the category, so ExerciseScreen's filter shows every
                                // drill in this area.
                                Text("Demonstrate all", color = ellavioCyan, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable { onSelectExercise(cat) }.padding(top = 12.dp))
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
