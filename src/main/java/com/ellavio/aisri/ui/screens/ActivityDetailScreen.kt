/*
 * Shows one recorded activity and lets its owner rate, discuss and delete it. ActivityDetailScreen
 * first resolves which activity to show. It then starts the detail request and several side
 * requests in parallel, and keeps each answer in its own state holder. Each card therefore appears
 * as soon as its own data arrives, and a failed side request only leaves its card out. The private
 * composables below mostly render what they are given; the feedback and social cards also take the
 * activity id and state holders or callbacks from the screen so they can change server data.
 * Deleting goes through menuOpen, then confirmDelete, then deleting, in that order.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityAnalysis
import com.ellavio.aisri.data.api.ActivityDetail
import com.ellavio.aisri.data.api.ActivitySocial
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.HeatInfo
import com.ellavio.aisri.data.api.RunInterval
import com.ellavio.aisri.data.api.RunSplits
import com.ellavio.aisri.data.api.WorkoutAccuracy
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * One activity: stats, route map, splits, analysis, accuracy, weather, form metrics, feedback and social.
 * With coachAthleteId it is the coach's read-only view of that athlete's activity; a null id opens the newest one.
 */
@Composable
fun ActivityDetailScreen(activityId: Long?, onBack: () -> Unit, coachAthleteId: String? = null) {
    // This scope is tied to this screen's composition, so a delete started from the dialog is
    // cancelled if the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Holds the resolved activity id. It starts as the argument, then the effect overwrites it
    // with the argument or the newest activity's id, or with null when that lookup fails or finds
    // none. Delete, feedback and social use this value, not activityId.
    var aid by remember { mutableStateOf(activityId) }
    // Kept as a MutableState holder rather than a delegated var because loadActivityDetail
    // receives the holder itself and writes into it.
    val detail = remember { mutableStateOf<ActivityDetail?>(null) }
    var analysis by remember { mutableStateOf<ActivityAnalysis?>(null) }
    var splits by remember { mutableStateOf<RunSplits?>(null) }
    var accuracy by remember { mutableStateOf<WorkoutAccuracy?>(null) }
    var weather by remember { mutableStateOf<HeatInfo?>(null) }
    var social by remember { mutableStateOf<ActivitySocial?>(null) }
    // Set only when the server reports that feedback exists. FeedbackCard receives this holder and
    // shows a summary instead of the pickers once it is non-null.
    val existing = remember { mutableStateOf<ApiClient.ActivityFeedback?>(null) }
    // Set once the detail request has returned, whether or not it succeeded; side requests may
    // still be running then. Together with detail it chooses between the loading, empty and error
    // views.
    var loaded by remember { mutableStateOf(false) }
    // The error view's retry bumps this value; because it is an effect key, that restarts the
    // whole load.
    var retry by remember { mutableStateOf(0) }
    val menuOpen = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val mapExpanded = remember { mutableStateOf(false) }
    var infoKey by remember { mutableStateOf<String?>(null) }
    // Both a failed lookup and a user with no activity leave aid null. This flag tells them apart,
    // so the first gets the error with retry and the second a plain message.
    var latestFailed by remember { mutableStateOf(false) }

    // Reruns when the screen is given another activity or athlete, or on retry. Values from an
    // earlier run are not cleared, so a retry keeps whatever had already loaded.
    LaunchedEffect(activityId, coachAthleteId, retry) {
        // Without a token the effect stops here and loaded stays false, so the screen keeps
        // showing Loading….
        val tok = Session.token ?: return@LaunchedEffect
        // An explicit id is used as is and cannot fail here; only the newest-activity lookup can
        // throw, and runCatching turns that into a failure result.
        val latest = runCatching { activityId ?: ApiClient.latestActivityId(tok) }
        latestFailed = latest.isFailure
        val id = latest.getOrNull()
        aid = id
        // A successful lookup that returned null means there is nothing to show, so loading ends
        // without any requests.
        if (id == null) { loaded = true; return@LaunchedEffect }
        // In the coach view only analysis, weather and detail are fetched, through the coach
        // endpoints for that athlete; splits, accuracy, social and feedback stay null.
        if (coachAthleteId != null) {
            // Each launch is a child of the effect's coroutine, so these requests run alongside
            // the detail call and are cancelled with the effect when its keys change. A failure
            // only leaves its own value null.
            launch { analysis = runCatching { ApiClient.coachActivityAnalysis(tok, coachAthleteId, id) }.getOrNull() }
            launch { weather = runCatching { ApiClient.coachActivityWeather(tok, coachAthleteId, id) }.getOrNull() }
            // The detail call runs in the effect body itself, so loaded is set only after it
            // returns. On failure, detail keeps whatever value it had before.
            runCatching { ApiClient.coachActivityDetail(tok, coachAthleteId, id) }.getOrNull()?.let { detail.value = it }
        } else {
            launch { analysis = runCatching { ApiClient.activityAnalysis(tok, id) }.getOrNull() }
            launch { splits = runCatching { ApiClient.runSplits(tok, id) }.getOrNull() }
            launch { accuracy = runCatching { ApiClient.workoutAccuracy(tok, id) }.getOrNull() }
            launch { weather = runCatching { ApiClient.activityWeather(tok, id) }.getOrNull() }
            launch { social = runCatching { ApiClient.activitySocial(tok, id) }.getOrNull() }
            launch {
                runCatching { ApiClient.getActivityFeedback(tok, id) }.getOrNull()?.let { if (it.exists) existing.value = it }
            }
            // Unlike the side requests, the detail load is awaited here before loaded is set, and
            // it writes straight into the detail holder.
            loadActivityDetail(tok, id, detail)
        }
        // Side requests launched above may still be in flight; their cards appear later, when
        // their state changes.
        loaded = true
    }

    // Delete and feedback only on the user's own activity (a squad-mate's run opens here too).
    val own = coachAthleteId == null && detail.value?.isMine == true
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(
            detail.value?.name ?: "Activity", onBack,
            end = if (own && detail.value != null) {
                {
                    // The Box anchors the DropdownMenu to the icon. The menu item receives both
                    // menuOpen and confirmDelete, and the confirmation dialog at the end of this
                    // function shows while confirmDelete is true.
                    Box {
                        Icon(Icons.Filled.MoreVert, "More", Modifier.size(24.dp).clickable(onClick = OpenMenuAction(menuOpen)), tint = ellavioTextDim)
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = CloseMenuAction(menuOpen)) {
                            DeleteMenuItem(menuOpen, confirmDelete)
                        }
                    }
                }
            } else null,
        )
        // Read once into a local so the when below can smart-cast it to non-null.
        val d = detail.value
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Branch order matters: each later branch relies on the earlier ones not matching.
            // Example: a failed newest-activity lookup gives d == null, loaded true, aid null and
            // latestFailed true, so it skips the second branch and shows the error.
            when {
                d == null && !loaded -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                d == null && aid == null && !latestFailed -> Text("No activity selected.", color = ellavioTextMute, fontSize = 14.sp)
                // Resetting loaded first makes the view show Loading… again while the restarted
                // effect runs.
                d == null -> LoadError(onRetry = { loaded = false; retry++ })
                else -> {
                    Text(Dates.ddmmyyyy(d.date), color = ellavioTextMute, fontSize = 13.sp)
                    StatsGrid(d)
                    // mapExpanded is handed to ShowMapAction here and to HideMapAction below, and
                    // decides whether the full-size map dialog at the end of this function is
                    // drawn.
                    RouteMap(d.polyline, Modifier.fillMaxWidth().height(210.dp), onClick = ShowMapAction(mapExpanded))
                    // Optional cards appear only after their request succeeded and the response
                    // marks the data as usable; otherwise the card is simply absent.
                    weather?.takeIf { it.available }?.let { WeatherCard(it) }
                    // One splits response can feed two cards: the per-km table when it has splits,
                    // and the set table when the run is an interval session that has intervals.
                    splits?.takeIf { it.hasSplits && it.splits.isNotEmpty() }?.let { SplitsCard(it) }
                    splits?.takeIf { it.isIntervalRun && it.intervals.isNotEmpty() }?.let { Vo2SetAnalysisCard(it.intervals) }
                    analysis?.let { AnalysisCard(it) }
                    accuracy?.takeIf { it.hasPlan }?.let { AccuracyCard(it) }
                    // An info tap stores its key in infoKey, which opens InfoDialog below.
                    FormMetricsSection(d) { infoKey = it }
                    // Copied into a local because aid is a delegated state property, which cannot
                    // be smart-cast after the null check.
                    val id = aid
                    // The coach view gets neither card. Social shows for any activity opened here,
                    // including a squad-mate's; feedback shows only for the owner.
                    if (coachAthleteId == null && id != null) {
                        if (own) FeedbackCard(id, existing)
                        // The callback lets SocialCard replace the screen's social value after
                        // each change.
                        SocialCard(id, social) { social = it }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    // The dialogs sit outside the scrolling column so they overlay the whole screen. The polyline
    // can still be null here while detail is loading.
    if (mapExpanded.value) RouteMapDialog(detail.value?.polyline, HideMapAction(mapExpanded))
    // Dismissing clears infoKey, which removes the dialog.
    infoKey?.let { InfoDialog(it) { infoKey = null } }
    // This dialog is reached only through the overflow menu, which exists only for the user's own
    // loaded activity.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = DeleteDialogCancelAction { confirmDelete.value = false },
            title = { Text("Delete this activity?") },
            text = { Text("It is removed from your history, records and training load. This can't be undone.") },
            confirmButton = {
                TextButton(
                    enabled = !deleting.value,
                    onClick = DeleteDialogConfirmAction {
                        // Token and id are read at click time. If either is missing the tap does
                        // nothing and the dialog stays open.
                        val tok = Session.token
                        val id = aid
                        if (tok != null && id != null) {
                            // Set before the coroutine starts, so a second tap finds the button
                            // already disabled. deleteActivityAndClose receives this holder,
                            // confirmDelete and onBack.
                            deleting.value = true
                            scope.launch { deleteActivityAndClose(tok, id, onBack, deleting, confirmDelete) }
                        }
                    },
                ) { Text(if (deleting.value) "Deleting…" else "Delete", color = ellavioRed) }
            },
            dismissButton = { TextButton(onClick = DeleteDialogCancelAction { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}

/**
 * Distance and time always appear; pace, heart rate, elevation and calories appear only when
 * present, so the grid holds two to six cells. durationMin becomes whole seconds for fmtDur: for
 * example, 42.5 min becomes 2550 s.
 */
@Composable
private fun StatsGrid(d: ActivityDetail) {
    val stats = listOfNotNull(
        "Distance" to "%.2f km".format(d.distanceKm),
        "Time" to fmtDur((d.durationMin * 60).roundToInt()),
        d.pace?.let { "Pace" to it },
        d.avgHr?.let { "Avg HR" to "${it.roundToInt()} bpm" },
        d.elevationM?.let { "Elevation" to "${it.roundToInt()} m" },
        d.calories?.let { "Calories" to "${it.roundToInt()} kcal" },
    )
    // Three cells per row, so four stats give a row of 3 and a row of 1.
    stats.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { (label, value) ->
                EllavioCard(Modifier.weight(1f)) {
                    Column {
                        Text(label, color = ellavioTextMute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Text(value, color = ellavioText, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    }
                }
            }
            // Pads a short last row with weighted spacers so its cards keep a third of the width
            // instead of stretching; a row of 1 gets 2 spacers.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * Called only when the heat info is marked available. Present parts are joined with " · ": a
 * label, 24.4 °C and 60 % give "label · 24°C · 60% humidity". A wind direction is added only after
 * a wind speed.
 */
@Composable
private fun WeatherCard(w: HeatInfo) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            SectionLabel("Conditions", color = ellavioCyan)
            Spacer(Modifier.height(6.dp))
            Text(
                listOfNotNull(w.conditionLabel, w.tempC?.let { "%.0f°C".format(it) }, w.humidityPct?.let { "$it% humidity" },
                    w.windSpeedKph?.let { "wind %.0f km/h".format(it) + (w.windDir?.let { d -> " $d" } ?: "") }).joinToString(" · "),
                color = ellavioText, fontSize = 14.sp,
            )
            w.advice?.let { Text(it, color = ellavioTextDim, fontSize = 12.sp) }
        }
    }
}

@Composable
private fun SplitsCard(s: RunSplits) {
    // Local to this card and collapsed by default, so only the first five splits show until the
    // toggle is tapped.
    val expanded = remember { mutableStateOf(false) }
    val shown = if (expanded.value) s.splits else s.splits.take(5)
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Splits", Modifier.weight(1f), ellavioCyan)
                s.totalTime?.let { Text(it, color = ellavioTextDim, fontSize = 12.sp) }
            }
            SplitRow("Km", "Time", "Pace", "HR", ellavioTextMute)
            shown.forEach { sp ->
                SplitRow("${sp.split}", sp.time, sp.pace, sp.avgHr?.toString() ?: "—", ellavioText)
            }
            // The toggle appears only with more than five splits. With 8 splits the collapsed list
            // holds 5 rows and the link reads "Show all 8 splits".
            if (s.splits.size > 5) {
                Text(
                    if (expanded.value) "Show fewer" else "Show all ${s.splits.size} splits",
                    color = ellavioBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = SplitsToggleClick(expanded)).padding(vertical = 4.dp),
                )
            }
            s.note?.let { Text(it, color = ellavioTextMute, fontSize = 11.sp) }
        }
    }
}

/**
 * Used for both the header and the data rows, so the shared weights 0.6/1/1/0.6 keep the columns
 * aligned. A split without heart rate shows — in the last column.
 */
@Composable
private fun SplitRow(a: String, b: String, c: String, e: String, color: Color) {
    Row(Modifier.fillMaxWidth()) {
        Text(a, color = color, fontSize = 13.sp, modifier = Modifier.weight(0.6f))
        Text(b, color = color, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(c, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(e, color = color, fontSize = 13.sp, modifier = Modifier.weight(0.6f))
    }
}

/** Set analysis of an interval run: work reps or every block, with distance and time columns on demand. */
@Composable
private fun Vo2SetAnalysisCard(intervals: List<RunInterval>) {
    val tab = remember { mutableStateOf("work") }
    val allCols = remember { mutableStateOf(false) }
    // "work" keeps only the blocks typed work, while "all" shows every block in the given order.
    // Example: a warm-up, 4 reps with 3 recoveries and a cool-down give 4 rows on Reps and 9 on
    // All blocks.
    val rows = if (tab.value == "work") intervals.filter { it.type == "work" } else intervals
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel("Set analysis", color = ellavioCyan)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chosen key is kept in tab, and the pill whose key matches it is drawn
                // highlighted.
                listOf("work" to "Reps", "all" to "All blocks").forEach { (k, label) ->
                    Pill(label, tab.value == k, Vo2SetAnalysisCardTabSelect(k, tab))
                }
                Spacer(Modifier.weight(1f))
                Text(if (allCols.value) "Fewer columns" else "All columns", color = ellavioBlue, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.clickable(onClick = Vo2SetAnalysisCardAllColsToggle(allCols)))
            }
            rows.forEach { r ->
                Row(Modifier.fillMaxWidth()) {
                    Text(r.index, color = ellavioTextDim, fontSize = 13.sp, modifier = Modifier.weight(0.6f))
                    Text(r.pace, color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    // Distance and time are extra weighted columns, so turning them on narrows the
                    // index and pace columns.
                    if (allCols.value) {
                        Text("%.2f km".format(r.distanceKm), color = ellavioText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(r.time, color = ellavioText, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Every line is optional and is skipped when its field is null. Snake-case states such as a_b are
 * shown as "a b".
 */
@Composable
private fun AnalysisCard(a: ActivityAnalysis) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel("Analysis", color = ellavioCyan)
            a.trimp?.let { Text("Training load (TRIMP) ${it.roundToInt()}", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            a.workout?.let { w ->
                Text(w.label, color = ellavioText, fontSize = 14.sp)
                w.execution?.let { Text(it, color = ellavioTextDim, fontSize = 12.sp) }
            }
            a.fatigueState?.let { Text("Fatigue: ${it.replace('_', ' ')}", color = ellavioOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            a.fatigueNote?.let { Text(it, color = ellavioTextDim, fontSize = 12.sp) }
            // Shows whichever of the three values are present, each rounded to a whole number. For
            // example, ctl 52.4 and tsb -3.6 give "Fitness 52 · Form -4".
            if (a.ctl != null || a.atl != null || a.tsb != null) {
                Text(
                    listOfNotNull(a.ctl?.let { "Fitness %.0f".format(it) }, a.atl?.let { "Fatigue %.0f".format(it) }, a.tsb?.let { "Form %.0f".format(it) }).joinToString(" · "),
                    color = ellavioTextDim, fontSize = 12.sp,
                )
            }
            a.adaptation.forEach { Text("${it.label}: ${it.status} — ${it.detail}", color = ellavioTextDim, fontSize = 12.sp) }
            a.tomorrowAction?.let { Text("Tomorrow: ${it.replace('_', ' ')}", color = ellavioGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            a.tomorrowReason?.let { Text(it, color = ellavioTextDim, fontSize = 12.sp) }
        }
    }
}

/**
 * Called only when the run had a plan. It shows one swipeable page per title; the page count comes
 * from the title list, and RunFlowAccuracySwipeContent renders each page from its index.
 */
@Composable
private fun AccuracyCard(acc: WorkoutAccuracy) {
    val tabs = listOf("Overall", "Closest segments", "Furthest segments")
    val pager = rememberPagerState { tabs.size }
    EllavioCard(Modifier.fillMaxWidth()) {
        HorizontalPager(pager, Modifier.fillMaxWidth()) { page -> RunFlowAccuracySwipeContent(tabs, page, acc) }
    }
}

/**
 * Shows the saved answers as a summary when feedback exists and the user is not editing; otherwise
 * it shows four scale pickers. The picks start empty in each new composition, and the Edit action
 * is handed the saved feedback and the pick holders.
 */
@Composable
private fun FeedbackCard(activityId: Long, existing: MutableState<ApiClient.ActivityFeedback?>) {
    val scope = rememberCoroutineScope()
    val rpe = remember { mutableStateOf<Int?>(null) }
    val legs = remember { mutableStateOf<Int?>(null) }
    val sore = remember { mutableStateOf<Int?>(null) }
    val breath = remember { mutableStateOf<Int?>(null) }
    val saving = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val ev = existing.value
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionLabel("How did it feel?", color = ellavioCyan)
            if (ev != null && !editing.value) {
                // Any answer that was not given prints as —.
                Text(
                    "Effort ${ev.rpe ?: "—"}/10 · Legs ${ev.legHeaviness ?: "—"}/5 · Soreness ${ev.soreness ?: "—"}/5 · Breathing ${ev.breathingStrain ?: "—"}/5",
                    color = ellavioText, fontSize = 13.sp,
                )
                ev.responseLabel?.let { Text(it, color = ellavioGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                ev.recoveryHours?.let { Text("Recovery about $it h", color = ellavioTextDim, fontSize = 12.sp) }
                Text("Edit", color = ellavioBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = FeedbackEditAction(ev, rpe, legs, sore, breath, editing)).padding(vertical = 4.dp))
            } else {
                ScalePicker("Effort (RPE)", 10, rpe.value, SetRpeAction(rpe))
                ScalePicker("Leg heaviness", 5, legs.value, SetLegsAction(legs))
                ScalePicker("Soreness", 5, sore.value, SetSoreAction(sore))
                ScalePicker("Breathing strain", 5, breath.value, SetBreathAction(breath))
                // Saving needs only the effort rating; the other three scales are optional. The
                // button is disabled while a save is in flight.
                TextButton(
                    enabled = !saving.value && rpe.value != null,
                    onClick = FeedbackSaveClick(scope, saving, activityId, rpe, legs, sore, breath, existing, editing),
                ) { Text(if (saving.value) "Saving…" else "Save feedback") }
            }
        }
    }
}

/**
 * Draws one round button for each value from 1 to max; a null value highlights none. Each button
 * carries "$label $v" as its content description for screen readers.
 */
@Composable
private fun ScalePicker(label: String, max: Int, value: Int?, onPick: (Int) -> Unit) {
    Column {
        Text(label, color = ellavioTextDim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..max).forEach { v ->
                Box(
                    Modifier.size(28.dp).clip(RoundedCornerShape(50))
                        .background(if (v == value) ellavioBlue else ellavioSurfaceAlt)
                        .clickable { onPick(v) }
                        .semantics { contentDescription = "$label $v" },
                    contentAlignment = Alignment.Center,
                ) { Text("$v", color = if (v == value) Color.White else ellavioTextDim, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * Each change (kudos, comment delete, post) is sent and its result ignored, then the data is read
 * again through refresh; nothing is changed locally first.
 */
@Composable
private fun SocialCard(activityId: Long, social: ActivitySocial?, onSocial: (ActivitySocial) -> Unit) {
    val scope = rememberCoroutineScope()
    var draft by remember { mutableStateOf("") }
    // Every change is followed by a fresh read, so counts and comments match the server.
    fun refresh(tok: String) = scope.launch { runCatching { ApiClient.activitySocial(tok, activityId) }.getOrNull()?.let(onSocial) }
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // With no social data yet, the count reads 0.
                Text("👏 ${social?.kudosCount ?: 0} kudos", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Hidden once the user has given kudos; still shown while social is null.
                if (social?.myKudo != true) {
                    Text("Give kudos", color = ellavioOrange, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            val tok = Session.token ?: return@clickable
                            // A failed kudos request is swallowed, and the refresh then shows the
                            // server's actual count.
                            scope.launch { runCatching { ApiClient.giveKudos(tok, activityId) }; refresh(tok) }
                        }.padding(4.dp))
                }
            }
            SectionLabel("Comments", color = ellavioCyan)
            social?.comments?.forEach { c ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        Text(c.authorName, color = ellavioText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(c.body, color = ellavioTextDim, fontSize = 13.sp)
                    }
                    // Only comments by the user carry a delete link.
                    if (c.isMine) {
                        Spacer(Modifier.width(8.dp))
                        Text("Delete", color = ellavioRed, fontSize = 12.sp, modifier = Modifier.clickable {
                            val tok = Session.token ?: return@clickable
                            scope.launch { runCatching { ApiClient.deleteActivityComment(tok, activityId, c.id) }; refresh(tok) }
                        })
                    }
                }
            }
            OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth(), placeholder = { Text("Add a comment") })
            // The draft is cleared before sending, so the field empties at once.
            TextButton(enabled = draft.isNotBlank(), onClick = {
                val tok = Session.token ?: return@TextButton
                val body = draft.trim()
                draft = ""
                scope.launch {
                    // On failure the text is put back only if the field is still empty, so
                    // anything typed in the meantime is kept.
                    runCatching { ApiClient.postActivityComment(tok, activityId, body) }.onFailure { if (draft.isEmpty()) draft = body }
                    // Refresh runs after either outcome.
                    refresh(tok)
                }
            }) { Text("Post") }
        }
    }
}

/**
 * Rounded chip: when on, it is drawn filled blue with white text.
 */
@Composable
private fun Pill(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50))
            .background(if (on) ellavioBlue else ellavioSurfaceAlt)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { Text(label, color = if (on) Color.White else ellavioTextDim, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}
