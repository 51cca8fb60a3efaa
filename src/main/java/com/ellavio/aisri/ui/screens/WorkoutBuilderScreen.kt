/*
 * Lets a user lay out one day's structured session and save it to the server, either for themself
 * or for a coached athlete. The form lives in remembered Compose state. It is prefilled once from
 * any session already stored for that date. On save it becomes a JSON structure through
 * structureOf and goes to the self or the coach endpoint, depending on whether an athlete id is
 * set. Save and clear both end in finish, which resets the busy flag and then either bumps the
 * calendar refresh counter and leaves, or shows an error line.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** Efforts a set can be run at. */
private val EFFORTS = listOf("Easy", "Steady", "Tempo", "Threshold", "Interval", "Fast Reps")

/**
 * Builds one day's structured session (warm-up, sets with recovery, cool-down, notes) for the
 * day in [CoachDaySel]: the athlete's own day in self mode, else the coach's athlete.
 */
@Composable
fun WorkoutBuilderScreen(onBack: () -> Unit, onDone: () -> Unit) {
    // Read once for the screen's lifetime; when no day is selected it falls back to today's date
    // in ISO form.
    val date = remember { CoachDaySel.dateIso ?: LocalDate.now().toString() }
    // takeUnless gives null in self mode, and that null is what sends every load, save and clear
    // below to the self endpoints instead of the coach ones.
    val athleteId = remember { CoachDaySel.athleteId.takeUnless { CoachDaySel.selfMode } }
    var title by remember { mutableStateOf("") }
    var warm by remember { mutableStateOf("") }
    var cool by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Starts with one default set, so the save button is enabled from the first frame.
    val sets = remember { mutableStateListOf(BuildSet()) }
    val addSetOpen = remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A day that already holds a built session opens with it.
    LaunchedEffect(Unit) {
        // Without a token there is no prefill and the form stays blank.
        val tok = Session.token ?: return@LaunchedEffect
        // A thrown error or a null result both skip the prefill.
        val w = runCatching {
            if (athleteId == null) ApiClient.selfLoadWorkout(tok, date) else ApiClient.coachLoadWorkout(tok, athleteId, date)
        }.getOrNull() ?: return@LaunchedEffect
        // The title is not among the loaded fields, so it keeps whatever the user has typed.
        warm = w.warm; cool = w.cool; notes = w.notes
        // The default set is replaced only when the stored session has sets; an empty list keeps
        // it.
        if (w.sets.isNotEmpty()) {
            sets.clear()
            w.sets.forEach { s ->
                sets.add(BuildSet(s.kind).apply {
                    // Reps come back as a number and are turned into text, because every form
                    // field here holds text.
                    reps = s.reps.toString(); dist = s.value; byTime = s.byTime; effort = s.effortZone
                    pace = s.pace; recovery = s.recValue; recByTime = s.recByTime
                })
            }
        }
    }

    // Called from the save and clear coroutines; ok is false both when there was no token and when
    // the API call returned false.
    fun finish(ok: Boolean) {
        busy = false
        // Bumps the shared refresh counter before leaving, for example from 3 to 4.
        if (ok) { CoachCalRefresh.token++; onDone() } else msg = "Couldn't save — try again."
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Build a session", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Session for $date", color = ellavioTextMute, fontSize = 13.sp)
            // take(60) truncates rather than rejects, so an 80-character paste keeps its first 60.
            PlanField(title, { title = it.take(60) }, "Title", Modifier.fillMaxWidth(), KeyboardType.Text)
            // The cap limits length only; text that is not a number is later dropped by
            // structureOf.
            PlanField(warm, { warm = it.take(5) }, "Warm-up (km)", Modifier.fillMaxWidth())

            // Remove works by position i from this pass, so later sets move up and their "Set n"
            // labels renumber.
            sets.forEachIndexed { i, s ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            SectionLabel("Set ${i + 1} · ${s.kind}", color = ellavioCyan, modifier = Modifier.weight(1f))
                            Text("Remove", color = ellavioRedText, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { sets.removeAt(i) }.padding(4.dp))
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Rest sets hide reps, effort, pace and recovery; structureOf still
                            // writes reps for them, as 1 when the text is not an integer.
                            if (s.kind != "rest") PlanField(s.reps, { s.reps = it.take(2) }, "Reps", Modifier.weight(0.7f))
                            PlanField(s.dist, { s.dist = it.take(5) }, if (s.byTime) "Minutes" else "Km", Modifier.weight(1f))
                            // The chip always shows as selected and only flips the unit; the typed
                            // number keeps its meaning change, so "5" goes from 5 km to 5 minutes.
                            PlanChip(if (s.byTime) "min" else "km", true) { s.byTime = !s.byTime }
                        }
                        if (s.kind != "rest") {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                EFFORTS.forEach { e -> PlanChip(e, s.effort == e) { s.effort = e } }
                            }
                            PlanField(s.pace, { s.pace = it.take(8) }, "Pace (min/km)", Modifier.fillMaxWidth(), KeyboardType.Text)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                PlanField(s.recovery, { s.recovery = it.take(5) }, if (s.recByTime) "Recovery (min)" else "Recovery (km)", Modifier.weight(1f))
                                PlanChip(if (s.recByTime) "min" else "km", true) { s.recByTime = !s.recByTime }
                            }
                        }
                    }
                }
            }

            Box {
                Text("+ Add set", color = ellavioBlue, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { addSetOpen.value = true }.padding(vertical = 6.dp))
                DropdownMenu(expanded = addSetOpen.value, onDismissRequest = { addSetOpen.value = false }) {
                    DropdownMenuItem(text = { Text("Work set") }, onClick = { sets.add(BuildSet()); addSetOpen.value = false })
                    DropdownMenuItem(text = { Text("Rest") }, onClick = AddRestSetAction(sets, addSetOpen))
                    DropdownMenuItem(text = { Text("Strides") }, onClick = AddStridesSetAction(sets, addSetOpen))
                }
            }

            PlanField(cool, { cool = it.take(5) }, "Cool-down (km)", Modifier.fillMaxWidth())
            PlanField(notes, { notes = it }, "Notes", Modifier.fillMaxWidth(), KeyboardType.Text, singleLine = false)

            msg?.let { Text(it, color = ellavioRedText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            // Disabled while a call is running and once every set has been removed.
            PlanButton(if (busy) "Saving…" else "Save to $date", enabled = !busy && sets.isNotEmpty()) {
                busy = true; msg = null
                // The structure and label are built before launch, so edits made while the call
                // runs do not reach the request.
                val structure = structureOf(warm, cool, notes, sets)
                // Falls back to "run" when the selection carries no seed.
                val type = CoachDaySel.seed ?: "run"
                val label = title.ifBlank { "Custom session" }
                scope.launch {
                    val tok = Session.token
                    // tok != null short-circuits, so neither endpoint is called without a token,
                    // and the token is smart-cast to non-null inside.
                    finish(tok != null && if (athleteId == null) ApiClient.selfSetStructuredPlan(tok, date, type, label, structure)
                        else ApiClient.coachSetStructuredPlan(tok, athleteId, date, type, label, structure))
                }
            }
            // Clearing does not depend on sets; it is blocked only while busy.
            PlanButton("Clear the day", enabled = !busy, color = ellavioRed) {
                busy = true; msg = null
                scope.launch {
                    val tok = Session.token
                    finish(tok != null && if (athleteId == null) ApiClient.selfClearPlan(tok, date)
                        else ApiClient.coachClearAthletePlan(tok, athleteId, date))
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** The session as the plan's `structure` object (kind "coach"); blank or non-numeric amounts are left out. */
private fun structureOf(warm: String, cool: String, notes: String, sets: List<BuildSet>): JSONObject {
    val arr = JSONArray()
    sets.forEach { s ->
        val o = JSONObject().put("reps", s.reps.toIntOrNull() ?: 1).put("kind", s.kind)
        // Rest sets carry no effort or pace keys.
        if (s.kind != "rest") o.put("effort", s.effort).put("pace", s.pace)
        // The unit picks the key: "12" with byTime gives duration_min 12.0, without it gives
        // distance_km 12.0, and "abc" adds nothing.
        s.dist.toDoubleOrNull()?.let { o.put(if (s.byTime) "duration_min" else "distance_km", it) }
        // Recovery is nested in its own object and written only when its text parses; this holds
        // for rest sets too.
        s.recovery.toDoubleOrNull()?.let { o.put("recovery", JSONObject().put(if (s.recByTime) "duration_min" else "distance_km", it)) }
        arr.put(o)
    }
    // Notes are always written, even when empty.
    val st = JSONObject().put("kind", "coach").put("notes", notes).put("sets", arr)
    // Warm-up and cool-down are always distances: "2" gives warm_up with distance_km 2.0.
    warm.toDoubleOrNull()?.let { st.put("warm_up", JSONObject().put("distance_km", it)) }
    cool.toDoubleOrNull()?.let { st.put("cool_down", JSONObject().put("distance_km", it)) }
    return st
}
