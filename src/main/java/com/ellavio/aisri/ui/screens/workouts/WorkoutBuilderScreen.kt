/*
 * Creates or edits a workout template (name, description, sport, target tags and a step list with
 * one level of repeat blocks) and saves it to the server. All form state is remembered at the top
 * and passed explicitly into helpers and handler factories. Text edits and step adds, edits and
 * removals set a dirty flag, and that flag makes back ask before leaving. A step is addressed by a
 * Ref of parent index (null at the top level) and child index: the add menus write through
 * addWorkoutStep, and sheet results are applied through putStep. saveWorkout builds the request
 * body, creates or updates, clears dirty and bumps the library refresh counter.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.WorkoutIntensity
import com.ellavio.aisri.data.api.WorkoutStep
import com.ellavio.aisri.data.api.WorkoutTarget
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Creates a workout template, or edits the one with [workoutId]: name, sport, tags and steps. */
@Composable
fun WorkoutBuilderScreen(workoutId: String?, onBack: () -> Unit, onCreated: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val sport = remember { mutableStateOf("run") }
    val desc = remember { mutableStateOf("") }
    val tags = remember { mutableStateListOf<String>() }
    val steps = remember { mutableStateListOf<WorkoutStep>() }
    val dirty = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showExit = remember { mutableStateOf(false) }
    val addOpen = remember { mutableStateOf(false) }
    // -1 means the top level; a repeat's own index means inside it. Every AddStepButton shares
    // this with addOpen, so only the button whose index matches shows its menu.
    val addInto = remember { mutableStateOf(-1) }
    // Non-null while the step sheet is open; it holds the position being edited, not the step
    // itself.
    val editing = remember { mutableStateOf<Ref?>(null) }
    // True at once for a new workout, so the form shows immediately; for an edit it stays false
    // until the fetch succeeds.
    val loaded = remember { mutableStateOf(workoutId == null) }

    // Keyed on workoutId, so a different id runs the fetch again.
    LaunchedEffect(workoutId) {
        val token = Session.token ?: return@LaunchedEffect
        if (workoutId == null) return@LaunchedEffect
        runCatching { ApiClient.getWorkout(token, workoutId) }
            .onSuccess { w ->
                name.value = w.name; sport.value = w.sport; desc.value = w.description.orEmpty()
                // loaded is set last, after every field and list has been filled.
                tags.addAll(w.targetTags); steps.addAll(w.steps); loaded.value = true
            }
            .onFailure { error.value = it.message ?: "Couldn't load this workout." }
    }
    // Used for both the system back and the top bar, so both run the unsaved-changes check.
    val leave: () -> Unit = { if (dirty.value) showExit.value = true else onBack() }
    BackHandler(onBack = leave)

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(if (workoutId == null) "New workout" else "Edit workout", onBack = leave)
        if (!loaded.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                error.value?.let { Text(it, color = ellavioTextDim) } ?: CircularProgressIndicator(color = ellavioCyan)
            }
            // Leaves the outer Column early, so nothing below is composed while loading.
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Names are cut to 120 characters, and every keystroke marks the form dirty.
            OutlinedTextField(name.value, { name.value = it.take(120); dirty.value = true }, Modifier.fillMaxWidth(),
                label = { Text("Name") }, singleLine = true)
            OutlinedTextField(desc.value, { desc.value = it; dirty.value = true }, Modifier.fillMaxWidth(), label = { Text("Description") })
            SectionLabel("SPORT")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SPORTS.forEach { (k, l) -> OptionChip(l, sport.value == k, onClick = sportChipHandler(k, sport, dirty)) }
            }
            SectionLabel("TARGETS")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                TARGET_TAGS.forEach { (k, l) -> OptionChip(l, k in tags, onClick = tagToggleHandler(k, tags, dirty)) }
            }
            // Recomputed from the current steps on every recomposition.
            val est = estimateLocally(steps)
            SectionLabel("STEPS")
            // listOfNotNull drops missing parts: with only a duration there is no separator, and
            // with neither part the placeholder shows.
            Text(listOfNotNull(fmtDurationShort(est.durationS), fmtDistance(est.distanceM)).joinToString("  ·  ").ifEmpty { "Add steps to see an estimate" },
                color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            IntensityProfileBar(est.profile, Modifier.fillMaxWidth())
            steps.forEachIndexed { i, s ->
                BuilderStepCard(s, editable = true, onEdit = { editing.value = Ref(null, i) })
                if (s.type == "repeat") {
                    s.children.forEachIndexed { j, c ->
                        Box(Modifier.padding(start = 22.dp)) { BuilderStepCard(c, editable = true, onEdit = { editing.value = Ref(i, j) }) }
                    }
                    // Each repeat gets its own add button carrying its index i.
                    Box(Modifier.padding(start = 22.dp)) { AddStepButton("Add step to repeat", i, steps, dirty, addInto, addOpen) }
                }
            }
            // The top-level button passes -1.
            AddStepButton("Add step", -1, steps, dirty, addInto, addOpen)
            error.value?.let { Text(it, color = ellavioRed, fontSize = 13.sp) }
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ellavioBlue)
                    .clickable(enabled = !saving.value) { saveWorkout(scope, error, saving, tags, steps, name, sport, desc, workoutId, onCreated, dirty) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text(if (saving.value) "Saving…" else "Save workout", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Resolved from the stored position on each recomposition; if the indexes no longer point at a
    // step, the sheet closes instead of showing.
    editing.value?.let { r ->
        val step = if (r.parent == null) steps.getOrNull(r.idx) else steps.getOrNull(r.parent)?.children?.getOrNull(r.idx)
        if (step == null) { editing.value = null; return@let }
        StepEditSheet(
            isRepeat = step.type == "repeat", initialStep = step,
            onDone = { s -> putStep(steps, r, s); dirty.value = true; editing.value = null },
            onDismiss = { editing.value = null },
            onRemove = { putStep(steps, r, null); dirty.value = true; editing.value = null },
        )
    }
    // Shown by leave when there are unsaved changes. Save goes through the save handler and
    // Discard through the back handler.
    if (showExit.value) {
        AlertDialog(
            onDismissRequest = { showExit.value = false },
            title = { Text("Save this workout?") },
            text = { Text("You have changes that are not saved.") },
            confirmButton = { TextButton(onClick = workoutExitHandler(onBack, showExit, steps, scope, error, saving, tags, name, sport, desc, workoutId, onCreated, dirty)) { Text("Save") } },
            dismissButton = { TextButton(onClick = exitToBackHandler(onBack, showExit)) { Text("Discard") } },
        )
    }
}

/** "Add step" with its menu of step kinds; [into] is the repeat's index, or -1 for the top level. */
@Composable
private fun AddStepButton(text: String, into: Int, steps: SnapshotStateList<WorkoutStep>, dirty: MutableState<Boolean>, addInto: MutableState<Int>, addOpen: MutableState<Boolean>) {
    Box {
        Text("+ $text", color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { addInto.value = into; addOpen.value = true }.padding(vertical = 6.dp))
        // The index check keeps the other buttons' menus closed, since they all read the same
        // addOpen.
        DropdownMenu(expanded = addOpen.value && addInto.value == into, onDismissRequest = { addOpen.value = false }) {
            // Repeats are not nested, so a repeat only offers the plain step kinds.
            (STEP_TYPES + if (into < 0) listOf("repeat" to "Repeat block") else emptyList()).forEach { (k, l) ->
                DropdownMenuItem(text = { Text(l) }, onClick = addStepHandler(k, steps, dirty, addInto, addOpen))
            }
        }
    }
}

/** One step: its kind, measure and intensity; a repeat shows its count. */
@Composable
internal fun BuilderStepCard(step: WorkoutStep, editable: Boolean, onEdit: () -> Unit) {
    // The card only reacts to taps when editable.
    val m = if (editable) Modifier.fillMaxWidth().clickable(onClick = BuilderStepCardEditAction(onEdit)) else Modifier.fillMaxWidth()
    EllavioCard(m, padding = PaddingValues(12.dp)) { Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A thin coloured bar picked by step type.
            Box(Modifier.width(4.dp).height(34.dp).clip(RoundedCornerShape(2.dp)).background(stepColor(step.type)))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank label is stored as null, so this falls back to the type's name.
                Text(step.label ?: stepTypeLabel(step.type), color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // A repeat shows its count and its children's type names, for example 4 reps of
                // work and recover as "4 × <work> + <recover>". Other steps prefer the stored
                // target label over targetText.
                Text(
                    if (step.type == "repeat") "${step.reps} × ${step.children.joinToString(" + ") { stepTypeLabel(it.type) }}"
                    else "${step.targetLabel ?: targetText(step)}  ·  ${intensityText(step)}",
                    color = ellavioTextDim, fontSize = 12.5.sp,
                )
            }
        }
        // Only read-only cards list a repeat's children inline; the builder already draws them as
        // separate indented cards.
        if (!editable && step.type == "repeat") Column(Modifier.padding(start = 14.dp, top = 6.dp)) {
            step.children.forEach { c -> Text("${c.label ?: stepTypeLabel(c.type)}: ${targetText(c)} · ${intensityText(c)}", color = ellavioTextDim, fontSize = 12.5.sp) }
        }
    } }
}

/** Replaces the step at [r] with [s], or removes it when [s] is null. */
private fun putStep(steps: SnapshotStateList<WorkoutStep>, r: Ref, s: WorkoutStep?) {
    // Top-level steps are replaced or removed in place, and removal shifts every later index down
    // by one.
    if (r.parent == null) { if (s == null) steps.removeAt(r.idx) else steps[r.idx] = s; return }
    // A child change copies the children list, edits the copy, and writes back a copied parent.
    // Assigning a new element is what the SnapshotStateList records as a change.
    val p = steps[r.parent]
    val kids = p.children.toMutableList().also { if (s == null) it.removeAt(r.idx) else it[r.idx] = s }
    steps[r.parent] = p.copy(children = kids)
}

/**
 * "s" plus at most the last 9 digits of nanoTime, for example 123456789012345 gives "s789012345".
 */
private fun newStepId() = "s${System.nanoTime().toString().takeLast(9)}"

/** Adds a step of kind [k] to the top level (addInto < 0) or into the repeat at index addInto. */
internal fun addWorkoutStep(steps: SnapshotStateList<WorkoutStep>, dirty: MutableState<Boolean>, addInto: MutableState<Int>, addOpen: MutableState<Boolean>, k: String) {
    // New leaf steps start with zone intensity: "threshold" for work, "easy" for every other kind.
    fun leaf(type: String) = WorkoutStep(newStepId(), type, intensity = WorkoutIntensity("zone", if (type == "work") "threshold" else "easy"))
    // A new repeat is preset to 4 reps of one work step and one recover step.
    val s = if (k == "repeat") WorkoutStep(newStepId(), "repeat", reps = 4, children = listOf(leaf("work"), leaf("recover"))) else leaf(k)
    val into = addInto.value
    // An index outside the list falls back to a top-level append; otherwise the step is added to
    // the end of that repeat's children through a copy.
    if (into < 0 || into >= steps.size) steps.add(s) else steps[into] = steps[into].let { it.copy(children = it.children + s) }
    // Closes the shared menu and marks the form dirty.
    addOpen.value = false
    dirty.value = true
}

/** "m:ss", "h:mm:ss" or plain minutes, in seconds; null when it can't be read. */
private fun clockSeconds(text: String): Int? {
    // The return inside map leaves the whole function, so any part that is not an integer gives
    // null: "5:3x" gives null, and "" splits to [""] and gives null.
    val parts = text.trim().split(":").map { it.toIntOrNull() ?: return null }
    // One part is minutes, two are m:ss and three are h:mm:ss: "7" is 420, "5:30" is 330 and
    // "1:02:03" is 3723. Four or more parts give null. Negative parts pass through here, so
    // callers check for > 0.
    return when (parts.size) { 1 -> parts[0] * 60; 2 -> parts[0] * 60 + parts[1]; 3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]; else -> null }
}

/** The edited step, or null with [err] set when a field can't be read. */
internal fun buildStepEditSheet(
    isRepeat: Boolean, initialStep: WorkoutStep?, reps: MutableState<Int>, label: MutableState<String>, targetKind: MutableState<String>,
    timeText: MutableState<String>, err: MutableState<String?>, kmText: MutableState<String>, intKind: MutableState<String>,
    zone: MutableState<String>, loText: MutableState<String>, hiText: MutableState<String>, type: MutableState<String>,
): WorkoutStep? {
    // With no initial step a new one is made, of type "repeat" or of the chosen type.
    val base = initialStep ?: WorkoutStep(newStepId(), if (isRepeat) "repeat" else type.value)
    // Editing a repeat changes only its count and label; its children and other fields are kept.
    if (isRepeat) return base.copy(reps = reps.value, label = label.value.ifBlank { null })
    // A time must read as more than 0 seconds. A distance accepts a comma decimal and is stored in
    // whole metres, so "1,5" becomes 1500. Any other kind is an open target with value 0.
    val target = when (targetKind.value) {
        "time" -> WorkoutTarget("time", clockSeconds(timeText.value)?.takeIf { it > 0 } ?: run { err.value = "Enter a time like 5:00"; return null })
        "distance" -> WorkoutTarget("distance", kmText.value.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.let { (it * 1000).toInt() }
            ?: run { err.value = "Enter a distance in km"; return null })
        else -> WorkoutTarget("open", 0)
    }
    // Zone and none take no numbers. Any other kind reads a low and high bound: pace as m:ss (so
    // "4:30" to "5:00" is 270 to 300) and the rest as plain integers.
    val intensity = when (intKind.value) {
        "zone" -> WorkoutIntensity("zone", zone.value)
        "none" -> WorkoutIntensity("none", null)
        else -> {
            val read = { s: String -> if (intKind.value == "pace") clockSeconds(s) else s.trim().toIntOrNull() }
            val lo = read(loText.value); val hi = read(hiText.value)
            // Sets the message shown in the sheet and returns null, so nothing is applied.
            if (lo == null || hi == null || lo <= 0 || hi <= 0) { err.value = "Enter both ends of the range"; return null }
            WorkoutIntensity(intKind.value, null, lo, hi)
        }
    }
    // The target label is cleared so the card shows targetText from the new target rather than the
    // previous label; the intensity label is cleared with it.
    return base.copy(type = type.value, label = label.value.ifBlank { null }, target = target, intensity = intensity, targetLabel = null, intensityLabel = null)
}

/** The editor of one step (or of a repeat block's count and label). */
@Composable
private fun StepEditSheet(isRepeat: Boolean, initialStep: WorkoutStep, onDone: (WorkoutStep) -> Unit, onDismiss: () -> Unit, onRemove: () -> Unit) {
    val s = initialStep
    // Each field is seeded from the step when the sheet is first composed.
    val reps = remember { mutableStateOf(s.reps) }
    val label = remember { mutableStateOf(s.label.orEmpty()) }
    val type = remember { mutableStateOf(s.type) }
    val targetKind = remember { mutableStateOf(s.target.kind) }
    // Time targets are shown as clock text from their seconds.
    val timeText = remember { mutableStateOf(if (s.target.kind == "time") fmtClock(s.target.value) else "") }
    // Metres become km text with a trailing ".0" removed: 1500 gives "1.5" and 5000 gives "5".
    val kmText = remember { mutableStateOf(if (s.target.kind == "distance") (s.target.value / 1000.0).toString().removeSuffix(".0") else "") }
    val intKind = remember { mutableStateOf(s.intensity.kind) }
    // A step with no zone starts the zone chips on "easy".
    val zone = remember { mutableStateOf(s.intensity.zone ?: "easy") }
    // Decided from the stored kind, so bounds are shown as paces only when they were saved as a
    // pace.
    val pace = s.intensity.kind == "pace"
    val loText = remember { mutableStateOf(s.intensity.lo?.let { if (pace) fmtPace(it) else "$it" }.orEmpty()) }
    val hiText = remember { mutableStateOf(s.intensity.hi?.let { if (pace) fmtPace(it) else "$it" }.orEmpty()) }
    val err = remember { mutableStateOf<String?>(null) }
    val chipRow = Arrangement.spacedBy(6.dp)
    // Opens fully rather than half-expanded.
    ModalBottomSheet(onDismissRequest = StepEditSheetDismissAction(onDismiss), sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(if (isRepeat) "Repeat block" else "Step", color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (isRepeat) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                TextButton(onClick = StepEditSheetRepsDecrement(reps)) { Text("−", fontSize = 20.sp) }
                Text("${reps.value} ×", color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = StepEditSheetRepsIncrement(reps)) { Text("+", fontSize = 20.sp) }
            } else FlowRow(horizontalArrangement = chipRow) { StepEditSheetTypeChips(type)(this) }
            OutlinedTextField(label.value, StepEditSheetLabelChange(label), Modifier.fillMaxWidth(), label = { Text("Label (optional)") }, singleLine = true)
            if (!isRepeat) {
                SectionLabel("TARGET")
                FlowRow(horizontalArrangement = chipRow) {
                    listOf("time" to "Time", "distance" to "Distance", "open" to "Open").forEach { (k, l) ->
                        OptionChip(l, targetKind.value == k, onClick = StepEditSheetTargetKindSelect(k, targetKind, err))
                    }
                }
                // Only the field for the selected kind is shown. Text in the other field stays in
                // state, but buildStepEditSheet reads only the selected one.
                if (targetKind.value == "time") OutlinedTextField(timeText.value, StepEditSheetTimeTextChange(timeText, err), Modifier.fillMaxWidth(), label = { Text("Time (m:ss)") }, singleLine = true)
                if (targetKind.value == "distance") OutlinedTextField(kmText.value, StepEditSheetKmTextChange(kmText, err), Modifier.fillMaxWidth(), label = { Text("Distance (km)") }, singleLine = true)
                SectionLabel("INTENSITY")
                FlowRow(horizontalArrangement = chipRow, verticalArrangement = chipRow) { StepEditSheetIntensityChips(intKind, loText, hiText, err)(this) }
                when (intKind.value) {
                    "zone" -> FlowRow(horizontalArrangement = chipRow, verticalArrangement = chipRow) { StepEditZoneChips(zone) }
                    "none" -> {}
                    else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Paces are typed as m:ss per km; heart-rate bounds as whole percent.
                        val isPace = intKind.value == "pace"
                        OutlinedTextField(loText.value, if (isPace) stepEditLoTextHandler(loText, err) else StepEditSheetLoTextChange(loText, err), Modifier.weight(1f),
                            label = { Text(if (isPace) "From (m:ss)" else "From %") }, singleLine = true)
                        OutlinedTextField(hiText.value, if (isPace) stepEditHiTextHandler(hiText, err) else StepEditSheetHiTextChange(hiText, err), Modifier.weight(1f),
                            label = { Text(if (isPace) "To (m:ss)" else "To %") }, singleLine = true)
                    }
                }
            }
            err.value?.let { Text(it, color = ellavioRed, fontSize = 13.sp) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = StepEditSheetRemoveAction(onRemove)) { Text("Remove", color = ellavioRed) }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = StepEditSheetDismissAction(onDismiss)) { Text("Cancel") }
                TextButton(onClick = StepEditSheetDoneAction(onDone, isRepeat, s, reps, label, targetKind, timeText, err, kmText, intKind, zone, loText, hiText, type)) { Text("Done") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Creates or updates the template, then hands its id to [onSaved]. */
internal fun saveWorkout(
    scope: CoroutineScope, error: MutableState<String?>, saving: MutableState<Boolean>, tags: SnapshotStateList<String>,
    steps: SnapshotStateList<WorkoutStep>, name: MutableState<String>, sport: MutableState<String>, desc: MutableState<String>,
    editId: String?, onSaved: (String) -> Unit, dirty: MutableState<Boolean>,
) {
    // Returns without a message or a saving state when there is no token.
    val token = Session.token ?: return
    // The body is built before launch from copies of the lists, so edits made during the request
    // do not change it.
    val body = ApiClient.workoutBody(name.value.trim(), desc.value, sport.value, tags.toList(), steps.toList())
    // Set before launch so the save button is disabled at once.
    saving.value = true
    error.value = null
    scope.launch {
        // A null editId creates and any other value updates. On success dirty clears and the
        // library counter is bumped. onSaved gets the returned id, else editId, else "".
        runCatching { if (editId == null) ApiClient.createWorkout(token, body) else ApiClient.updateWorkout(token, editId, body) }
            .onSuccess { w -> dirty.value = false; WorkoutLibRefresh.token++; onSaved(w?.id ?: editId.orEmpty()) }
            .onFailure { error.value = it.message ?: "Couldn't save the workout." }
        // Reached after both outcomes, because runCatching keeps failures from escaping.
        saving.value = false
    }
}
