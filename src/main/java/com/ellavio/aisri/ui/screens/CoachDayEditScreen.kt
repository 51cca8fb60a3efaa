/*
 * Lets a coach set, edit or clear the plan for one athlete on one day. The athlete, date, existing
 * plan, completed run and edit permission all come from CoachDaySel. The form keeps six text
 * fields in remembered state; the preset chips fill in type, label, distance, duration and zone in
 * one tap. Save and Clear each set busy, then call saveCoachDayPlan or clearCoachDayPlan in a
 * coroutine. Those calls get onSaved, which bumps CoachCalRefresh.token and goes back.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import kotlinx.coroutines.launch

/**
 * Five presets; the first three fill the first chip row and the rest fill the second (see take(3)
 * and drop(3) below). A preset with no distance or no duration blanks that field when chosen.
 */
private val coachPresets = listOf(
    CoachPreset("Easy run", "easy", "Z2", 8.0, null),
    CoachPreset("Long run", "long", "Z2", 16.0, null),
    CoachPreset("Tempo", "tempo", "Z3", null, 40),
    CoachPreset("Intervals", "interval", "Z4", null, 45),
    CoachPreset("Rest", "rest", "", null, null),
)

/** The coach sets, edits or clears one athlete's plan for the day [CoachDaySel] holds, and opens its completed run. */
@Composable
fun CoachDayEditScreen(onBack: () -> Unit, onOpenActivity: (Long) -> Unit, onOpenWorkout: () -> Unit) {
    // A missing athlete or date becomes an empty string, and the empty string is what gets passed
    // to save and clear.
    val athleteId = CoachDaySel.athleteId ?: ""
    val dateIso = CoachDaySel.dateIso ?: ""
    val plan = CoachDaySel.plan
    // remember has no keys, so the fields are seeded from the plan only on first composition;
    // later changes to CoachDaySel.plan do not reset them.
    val type = remember { mutableStateOf(plan?.type ?: "easy") }
    val label = remember { mutableStateOf(plan?.label ?: plan?.title ?: "") }
    // Distance prefers kmHi over kmLo and is held as text, e.g. kmHi 10.0 seeds "10.0"; with
    // neither value it starts blank.
    val km = remember { mutableStateOf(plan?.kmHi?.toString() ?: plan?.kmLo?.toString() ?: "") }
    // Duration, zone and reason always start empty, even when an existing plan is being edited.
    val min = remember { mutableStateOf("") }
    val zone = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Shared by save and clear: it bumps the shared CoachCalRefresh.token counter first and then
    // leaves the screen.
    val onSaved = { CoachCalRefresh.token++; onBack() }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(title = "Day · $dateIso", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Shown only when the day has a completed activity id; the id goes to onOpenActivity.
            CoachDaySel.completedId?.let { id ->
                TextButton(onClick = { onOpenActivity(id) }) { Text("Open the completed run") }
            }
            // The link text uses the plan's label and falls back to its title.
            if (plan != null) TextButton(onClick = onOpenWorkout) { Text("Planned: ${plan.label ?: plan.title}") }
            // When the day is not editable, only the links above and a notice are shown.
            if (CoachDaySel.editable) {
                SectionLabel("Presets")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip counts as selected when the current label text equals its preset
                    // label, so typing a preset's exact label by hand also highlights it.
                    coachPresets.take(3).forEach { p -> PresetChip(p, label.value, type, label, km, min, zone) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    coachPresets.drop(3).forEach { p -> PresetChip(p, label.value, type, label, km, min, zone) }
                }
                OutlinedTextField(type.value, { type.value = it }, label = { Text("Type") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(label.value, { label.value = it }, label = { Text("Label") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(km.value, { km.value = it }, label = { Text("Distance (km)") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(min.value, { min.value = it }, label = { Text("Duration (min)") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(zone.value, { zone.value = it }, label = { Text("Zone") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Reason") }, modifier = Modifier.fillMaxWidth())
                msg.value?.let { Text(it, color = ellavioRedText) }
                // busy is set before launching, which disables both buttons so a second tap can't
                // start a parallel save. saveCoachDayPlan gets busy and msg so it can release the
                // buttons and report an error. Every field is passed as the raw typed string.
                Button(enabled = !busy.value, modifier = Modifier.fillMaxWidth(), onClick = {
                    busy.value = true
                    msg.value = null
                    scope.launch {
                        saveCoachDayPlan(onSaved, athleteId, dateIso, type.value, label.value, km.value, min.value,
                            zone.value, reason.value, busy, msg)
                    }
                }) { Text("Save session") }
                // Clear resets busy the same way, but it gets no msg state and does not clear an
                // earlier error message.
                OutlinedButton(enabled = !busy.value, modifier = Modifier.fillMaxWidth(), onClick = {
                    busy.value = true
                    scope.launch { clearCoachDayPlan(onSaved, athleteId, dateIso, busy) }
                }) { Text("Clear day") }
            } else {
                Text("This day can't be changed.", color = ellavioTextDim)
            }
        }
    }
}

/**
 * One tap overwrites type, label, zone, distance and duration together; the reason field is left
 * as it is.
 */
@Composable
private fun PresetChip(
    p: CoachPreset,
    current: String,
    type: androidx.compose.runtime.MutableState<String>,
    label: androidx.compose.runtime.MutableState<String>,
    km: androidx.compose.runtime.MutableState<String>,
    min: androidx.compose.runtime.MutableState<String>,
    zone: androidx.compose.runtime.MutableState<String>,
) {
    FilterChip(selected = current == p.label, label = { Text(p.label) }, onClick = {
        type.value = p.type; label.value = p.label; zone.value = p.zone
        km.value = p.km?.toString() ?: ""; min.value = p.min?.toString() ?: ""
    })
}
