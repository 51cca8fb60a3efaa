/*
 * Builds an experimental screen that writes one planned session for tomorrow into Health Connect
 * and can delete it again. On first composition the screen checks Health Connect availability,
 * planned-exercise feature support and the planned-exercise write permission. It shows the action
 * buttons only once availability and feature support are confirmed, and swaps the grant button for
 * the write and remove buttons once permission is held. The write path reads tomorrow's calendar
 * entry when a session token exists, turns it into a PlannedExerciseSessionRecord with a
 * date-based client record id, and inserts it; the remove path deletes by that same id. Results
 * from both paths go into one shared log state, drawn in green or red.
 */
package com.ellavio.aisri.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseCompletionGoal
import androidx.health.connect.client.records.PlannedExerciseBlock
import androidx.health.connect.client.records.PlannedExerciseSessionRecord
import androidx.health.connect.client.records.PlannedExerciseStep
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import com.ellavio.aisri.data.HealthConnectAvailability
import com.ellavio.aisri.data.HealthConnectManager
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurfaceHi
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * EXPERIMENTAL — writes a planned-workout record to Health Connect so it can be checked on the watch.
 *
 * Test flow:
 *  1. Grant write permission for planned exercises.
 *  2. "Write tomorrow's session" → inserts ONE planned record for TOMORROW, taken from the calendar
 *     plan when there is one, otherwise a plain test entry.
 *  3. Open Mi Fitness and check the watch. "Remove the test entry" deletes it again.
 */

private val WRITE_PLANNED =
    HealthPermission.getWritePermission(PlannedExerciseSessionRecord::class)

/**
 * The id depends on the date alone, so every write for the same day carries the same client record
 * id and the remove button can find it without the record id Health Connect returns.
 */
private fun clientId(day: LocalDate) = "ellavio-watch-test-$day"

/** Returns plain-language result text; throws on failure. */
private suspend fun writeTomorrow(context: Context): String {
    val zone = ZoneId.systemDefault()
    // Tomorrow comes from the device's current date and is reused for the calendar lookup, the
    // start time and the client id.
    val tomorrow = LocalDate.now().plusDays(1)

    // Source: the calendar plan for tomorrow if available, else a plain test entry.
    val calDay = Session.token?.let { token ->
        runCatching {
            // A missing token, a failing calendar call or a month with no entry for tomorrow's day
            // number all leave calDay null, which leads to the plain test entry.
            ApiClient.calendarMonth(token, tomorrow.year, tomorrow.monthValue)
                .firstOrNull { it.day == tomorrow.dayOfMonth }
        }.getOrNull()
    }
    val src    = calDay?.plannedType?.lowercase()
    // A plan counts only when its label is non-blank and its type is present and does not contain
    // "rest", so a rest day also gets the test entry.
    val hasPlan = !calDay?.plannedLabel.isNullOrBlank() && src != null &&
            !src.contains("rest")
    // With no plan this is true, so the test entry gets the 30-minute goal; with a plan it is true
    // when the lowercased type contains any of the four words, e.g. "tempo run" is true and
    // "strength" is false.
    val isQuality = !hasPlan || listOf("run", "easy", "long", "tempo").any { it in src }
    // Distance is used only for a matched plan with km above zero; zero or missing km falls back
    // to a duration goal.
    val plannedKm = calDay?.plannedKm?.takeIf { hasPlan && isQuality && it > 0 }

    // Title and notes both follow hasPlan, so the test entry is labelled as a test in both fields.
    val title = if (hasPlan) "ELLAVIO · ${calDay.plannedLabel}"
                else "ELLAVIO test · Easy run 30 min"
    val subtitle = if (hasPlan) "Planned by Coach Kura for $tomorrow (watch test)"
                   else "No ELLAVIO session planned for $tomorrow — test entry only"

    // Distance wins when present, else 30 minutes for matched or test sessions, else 40 minutes
    // for other planned types.
    val goal: ExerciseCompletionGoal = when {
        plannedKm != null -> ExerciseCompletionGoal.DistanceGoal(Length.kilometers(plannedKm))
        isQuality         -> ExerciseCompletionGoal.DurationGoal(Duration.ofMinutes(30))
        else              -> ExerciseCompletionGoal.DurationGoal(Duration.ofMinutes(40))
    }

    val start = tomorrow.atTime(LocalTime.of(6, 0)).atZone(zone)
    // Length assumes 8 minutes per km, truncated and at least 20: 10 km gives 80 minutes (06:00 to
    // 07:20), 2 km gives 16 and is raised to 20; without km it is 30 or 40 minutes, matching the
    // goal.
    val end = start.plusMinutes(plannedKm?.let { (it * 8).toLong().coerceAtLeast(20) } ?: if (isQuality) 30 else 40)
    // Raw Health Connect codes for the step's exercise type and phase.
    val step = PlannedExerciseStep(
        exerciseType = if (isQuality) 46 else 38,
        exercisePhase = 3,
        completionGoal = goal,
        performanceTargets = emptyList(),
        description = calDay?.plannedLabel
    )
    // One block, repeated once, holds the single step. The version is the current time, so each
    // rewrite for the same id carries a higher version than the last.
    val record = PlannedExerciseSessionRecord(
        startTime = start.toInstant(),
        startZoneOffset = start.offset,
        endTime = end.toInstant(),
        endZoneOffset = end.offset,
        metadata = Metadata.manualEntry(clientRecordId = clientId(tomorrow), clientRecordVersion = System.currentTimeMillis()),
        blocks = listOf(PlannedExerciseBlock(repetitions = 1, steps = listOf(step), description = null)),
        exerciseType = if (isQuality) 56 else 70,
        title = title,
        notes = subtitle
    )

    // Failures here, such as a missing permission, propagate to the caller, which turns them into
    // a red log line.
    val ids = HealthConnectClient.getOrCreate(context).insertRecords(listOf(record))
    // Mirrors the goal chosen above: a 10 km plan shows "10.0 km", otherwise the minute count.
    val shown = plannedKm?.let { "%.1f km".format(it) } ?: "${if (isQuality) 30 else 40} min"
    // Only the first eight characters of the first returned id are shown, or "?" when the response
    // lists none.
    return "Written: \"$title\" · $tomorrow 06:00 · $shown · id ${ids.recordIdsList.firstOrNull()?.take(8) ?: "?"}. " +
           "Now open Mi Fitness and check the watch."
}

@Composable
fun WatchTestScreen(onBack: () -> Unit) {
    val ctx   = LocalContext.current
    val scope = rememberCoroutineScope()

    // Availability is read once and kept by remember; it is not rechecked while the screen stays
    // open.
    val available = remember { HealthConnectManager.availability(ctx) == HealthConnectAvailability.AVAILABLE }
    // Null means the check below has not finished, which the status card shows as "checking…".
    var featureOk by remember { mutableStateOf<Boolean?>(null) }
    var granted   by remember { mutableStateOf(false) }
    var busy      by remember { mutableStateOf(false) }
    // The Boolean picks green or red; null hides the result line.
    var log       by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Checks planned-workout support and the current write permission once.
    LaunchedEffect(Unit) {
        // When Health Connect is unavailable the effect returns at once, leaving featureOk null
        // and granted false, so no buttons appear.
        if (!available) return@LaunchedEffect
        val hc = HealthConnectClient.getOrCreate(ctx)
        // Any exception from the feature query counts as unsupported instead of ending the effect
        // with an error.
        featureOk = runCatching {
            hc.features.getFeatureStatus(3) == 2
        }.getOrDefault(false)
        // A failed permission query is treated as not granted, which shows the grant button.
        granted = runCatching { hc.permissionController.getGrantedPermissions().contains(WRITE_PLANNED) }.getOrDefault(false)
    }

    val permLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { result ->
        granted = result.contains(WRITE_PLANNED)
        log = if (granted) true to "Write permission granted."
              else false to "Write permission not granted."
    }

    // Only the inner column scrolls and takes the remaining height through weight, keeping the top
    // bar fixed.
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Watch test (experimental)", onBack)

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            EllavioCard(Modifier.fillMaxWidth()) {
                Text(
                    "Sends ELLAVIO's own planned session to your watch via Health Connect so you can see it in Mi Fitness. " +
                    "This is a test — it does not change your real workout sync.",
                    color = ellavioTextDim, fontSize = 13.sp
                )
            }

            // Status
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    SectionLabel("Status", Modifier, ellavioCyan)
                    Spacer(Modifier.height(6.dp))
                    Text("Health Connect: ${if (available) "available" else "NOT available on this phone"}",
                        color = ellavioText, fontSize = 13.sp)
                    Text("Planned-workout support: ${
                        when (featureOk) { null -> "checking…"; true -> "yes"; false -> "NO (Health Connect too old)" }
                    }", color = ellavioText, fontSize = 13.sp)
                    Text("Write permission: ${if (granted) "granted" else "not granted"}",
                        color = ellavioText, fontSize = 13.sp)
                }
            }

            // The grant button and the write and remove pair depend on granted in opposite ways,
            // so exactly one set shows once both checks pass.
            if (available && featureOk == true) {
                if (!granted) {
                    TestButton("Grant planned-workout write permission", ellavioBlue, true) {
                        permLauncher.launch(setOf(WRITE_PLANNED))
                    }
                }
                if (granted) {
                    TestButton(
                        if (busy) "Writing…" else "Write tomorrow's session to Health Connect",
                        ellavioGreen, !busy
                    ) {
                        // Setting busy before launching disables and relabels the write button
                        // until the coroutine ends, preventing a second concurrent insert;
                        // clearing log hides the previous result meanwhile.
                        busy = true; log = null
                        scope.launch {
                            log = runCatching { writeTomorrow(ctx) }
                                .fold({ true to it }, { false to "Failed: ${it.javaClass.simpleName}: ${it.message}" })
                            // fold has already turned any failure into a message, so busy is reset
                            // after a failed write too.
                            busy = false
                        }
                    }
                    // Removal never sets busy itself; it is only disabled while a write is
                    // running.
                    TestButton("Remove the test entry", ellavioSurfaceHi, !busy) {
                        scope.launch {
                            // Tomorrow is recomputed at tap time, so this matches an entry written
                            // earlier on the same calendar day; the success text is worded to
                            // cover the case where no entry exists.
                            log = runCatching {
                                val hc = HealthConnectClient.getOrCreate(ctx)
                                // Deletes only the test entry, found by its client record id.
                                hc.deleteRecords(PlannedExerciseSessionRecord::class,
                                    recordIdsList = emptyList(),
                                    clientRecordIdsList = listOf(clientId(LocalDate.now().plusDays(1))))
                                "Removed tomorrow's test entry (if it existed)."
                            }.fold({ true to it }, { false to "Remove failed: ${it.message}" })
                        }
                    }
                }
            }

            log?.let { (ok, text) ->
                Text(text, color = if (ok) ellavioGreen else ellavioRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Draws a full-width rounded button; when enabled is false, taps are ignored but the colour stays
 * the same, so only the caller's label shows the state.
 */
@Composable
private fun TestButton(text: String, bg: Color, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .clickable(enabled = enabled) { onClick() }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
