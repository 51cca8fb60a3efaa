/*
 * Lets the user mark each weekday as rest, a run or a long run, with or without strength, and pick
 * an experience level. On first composition it loads the saved template and level with the session
 * token, and fills only the days and the level the user has not already set. Edits go into a state
 * map of Triples keyed by weekday. DayPlanner draws one card per day and reports choices through
 * callbacks that rewrite that day's Triple. A level is sent as soon as it is picked, while the
 * week is sent only by the Save button, which first fills any unset day with rest and then hands
 * the map and the status holders to a save coroutine.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.screens.workouts.LEVELS
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch

/** Weekday keys of the schedule template, with their labels. */
private val WEEKDAYS = listOf(
    "mon" to "Monday", "tue" to "Tuesday", "wed" to "Wednesday", "thu" to "Thursday",
    "fri" to "Friday", "sat" to "Saturday", "sun" to "Sunday",
)

/** The weekly template: for each weekday rest, run, long run, and strength; plus the experience level. */
@Composable
fun TrainingDaysScreen(onBack: () -> Unit, onComplete: () -> Unit) {
    // Each Triple is (run, strength, longRun), as the schedule calls take it.
    val plan = remember { mutableStateMapOf<String, Triple<Boolean, Boolean, Boolean>>() }
    // Null until the user picks a level or the server answers; while it is null no chip is lit,
    // because no code equals it.
    val level = remember { mutableStateOf<String?>(null) }
    // True from a Save tap until the save coroutine changes it; while true it disables the button
    // and swaps its label.
    val saving = remember { mutableStateOf(false) }
    val savedOk = remember { mutableStateOf(false) }
    // An empty message hides the status line; savedOk only chooses that line's colour.
    val saveMsg = remember { mutableStateOf("") }
    // Tied to this screen's composition, so the level and save coroutines are cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Without a session nothing loads, and every day shows as rest until it is edited.
        val tok = Session.token ?: return@LaunchedEffect
        // Days the template leaves out show as rest and are saved as rest; a day or level
        // already picked while loading is kept.
        runCatching { ApiClient.scheduleDays(tok).let { saved -> WEEKDAYS.forEach { (k, _) -> if (k !in plan) plan[k] = saved[k] ?: Triple(false, false, false) } } }
        // A failed call is swallowed; the level then stays unpicked unless the user has already
        // chosen one.
        runCatching { ApiClient.experienceLevel(tok).let { if (level.value == null) level.value = it } }
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Training days", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SectionLabel("Your week", color = ellavioCyan)
            WEEKDAYS.forEach { (key, name) ->
                val p = plan[key] ?: Triple(false, false, false)
                // p is read during composition, so each callback builds on the day as last drawn;
                // writing to the state map recomposes and gives the next callback the new Triple.
                // onChoice keeps the strength flag (p.second) and replaces only run and long run,
                // so a run choice never drops strength, while onRest clears all three.
                DayPlanner(
                    name = name,
                    run = p.first, longRun = p.third, sOn = p.second,
                    onChoice = { run, long -> plan[key] = Triple(run, p.second, long) },
                    onStrength = { on -> plan[key] = p.copy(second = on) },
                    onRest = { plan[key] = Triple(false, false, false) },
                )
            }

            SectionLabel("Experience level", color = ellavioCyan)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LEVELS.forEach { (code, label) ->
                    PlanChip(label, level.value == code) {
                        level.value = code
                        // A pick is sent at once in its own coroutine, apart from Save; with no
                        // token it only changes the screen.
                        Session.token?.let { tok -> scope.launch { ExperienceLevelCoroutine(tok, code)() } }
                    }
                }
            }

            // The outcome line is green when savedOk is true and red otherwise.
            if (saveMsg.value.isNotEmpty()) {
                Text(saveMsg.value, color = if (savedOk.value) ellavioGreenText else ellavioRedText,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            PlanButton(if (saving.value) "Saving…" else "Save training days", enabled = !saving.value) {
                // Set before the launch so that the next recomposition disables the button while
                // this save runs.
                saving.value = true
                // Clears the last outcome so that an old message is not shown during this save.
                saveMsg.value = ""
                // Days still unloaded show as rest and are saved as shown.
                WEEKDAYS.forEach { (k, _) -> if (k !in plan) plan[k] = Triple(false, false, false) }
                // The coroutine gets the state holders themselves, not their current values,
                // together with onComplete.
                scope.launch { TrainingDaysSaveCoroutine(plan, onComplete, saving, savedOk, saveMsg)() }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** One weekday: rest, run or long run, and a strength session on top. */
@Composable
private fun DayPlanner(
    name: String,
    run: Boolean,
    longRun: Boolean,
    sOn: Boolean,
    onChoice: (Boolean, Boolean) -> Unit,
    onStrength: (Boolean) -> Unit,
    onRest: () -> Unit,
) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rest is lit only when neither run nor strength is on; a day with strength alone
                // lights "+ Strength" and leaves Rest unlit.
                PlanChip("Rest", !run && !sOn, DayPlannerRestAction(onRest))
                // Run and Long run split on longRun and both need run, so at most one of them is
                // lit; a Triple with run false and longRun true lights neither.
                PlanChip("Run", run && !longRun, DayPlannerChoiceOne(onChoice))
                PlanChip("Long run", run && longRun, DayPlannerChoiceBoth(onChoice))
                // The toggle action is built from the day's current strength flag as well as the
                // callback.
                PlanChip("+ Strength", sOn, DayPlannerStrengthToggle(onStrength, sOn))
            }
            // Shown under the same condition that lights the Rest chip.
            if (!run && !sOn) Text("Rest day", color = ellavioTextMute, fontSize = 12.sp)
        }
    }
}
