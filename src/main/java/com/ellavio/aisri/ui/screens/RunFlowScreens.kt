/*
 * Drives a run from start to save across three screens: the start screen asks for location
 * permission, listens to high-accuracy fixes until they are good enough, then starts
 * RunTrackingService with the chosen workout type. While recording, the tracker screen reads live
 * values from the shared RunTrackingState and controls the service only by sending intent actions.
 * Finish copies that state into the shared RecordedRun, and the save screen then reads
 * RecordedRun, so the copy has to happen before the save screen is shown. Saving first checks the
 * run against local segments, then uploads it through saveRun, which clears RecordedRun and
 * navigates away only once the upload succeeds.
 */
package com.ellavio.aisri.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ellavio.aisri.data.HealthSync
import com.ellavio.aisri.data.RunTrackingState
import com.ellavio.aisri.data.SegmentStore
import com.ellavio.aisri.service.RunTrackingService
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.screens.workouts.fmtClock
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.RecordedRun
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import kotlinx.coroutines.delay

// Saving the run = record to backend (+ optional Strava push), then a short pause while a segment message is shown.
private suspend fun saveRun(rec: RecordedRun, onSaved: () -> Unit, strava: () -> Boolean, segmentMsg: () -> String?, setSaving: (Boolean) -> Unit) {
    // The strava and segmentMsg lambdas are read at this point, not at click time, so a switch
    // change made after tapping Save still counts. Without a token nothing is uploaded and
    // RecordedRun is kept.
    val token = Session.token
    if (token == null) { setSaving(false); return }
    // A failed upload yields null; the run is kept so saving can be tried again.
    val webId = runCatching { ApiClient.recordRun(token, "ELLAVIO Run", rec.distanceM, rec.movingTimeS, rec.startTimeIso, rec.points, rec.plannedLogDate) }.getOrNull()
    if (webId == null) { setSaving(false); return }
    // The Strava push runs only when the backend returned an id, and a failed push is swallowed,
    // so the run still counts as saved.
    if (strava()) { runCatching { ApiClient.pushToStrava(token, webId) } }
    // The pause gives the segment message time to be seen before onSaved leaves the screen; with
    // no message the screen closes at once.
    if (segmentMsg() != null) delay(1100)
    // RecordedRun is cleared before navigating, so a later save screen starts from an empty
    // record.
    rec.clear(); setSaving(false); onSaved()
}

/** "5:30 /km" from a distance and a time, or "--" before the first 10 m. */
private fun paceText(distanceM: Double, seconds: Int): String =
    if (distanceM < 10) "--" else fmtClock((seconds / (distanceM / 1000.0)).toInt()) + " /km"

/**
 * One stat block, with the value in large bold type above a small muted label.
 */
@Composable
private fun RunStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(value, color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = ellavioTextMute, fontSize = 12.sp)
    }
}

// Pre-run: wait for a GPS fix, choose the workout type, then start the recording service.
@Composable
fun RunStartScreen(onStart: () -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The same client instance has to be used to request updates and to remove them when the
    // effect is disposed.
    val fused = remember { LocationServices.getFusedLocationProviderClient(ctx) }
    // Both states are written by the location callback. Accuracy stays null until the first fix
    // arrives.
    val accuracyM = remember { mutableStateOf<Float?>(null) }
    val gpsReady = remember { mutableStateOf(false) }
    var type by remember { mutableStateOf("run") }
    // The starting value checks only fine location, but the result handler below sets it to true
    // if any requested permission was granted, coarse alone included.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted = it.values.any { g -> g } }
    // Runs once, on first composition, and only when permission is missing.
    LaunchedEffect(Unit) { if (!granted) permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
    // Keyed on granted, so updates begin as soon as permission arrives. Any earlier registration
    // is disposed before the effect runs again.
    DisposableEffect(granted) {
        // The holder lets the disposable see the callback set inside runCatching. It stays null
        // when permission is missing or the request throws.
        val cb = Ref.ObjectRef<LocationCallback?>()
        if (granted) runCatching {
            // Asks for a high-accuracy fix about once every 1000 ms.
            val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
            cb.element = RunStartLocationCallback(accuracyM, gpsReady)
            // Updates are delivered on the main looper, so the callback writes Compose state on
            // the UI thread.
            fused.requestLocationUpdates(req, cb.element!!, Looper.getMainLooper())
        }
        RunStartLocationDisposable(cb, this, fused)
    }
    Column(Modifier.fillMaxSize().background(ellavioBg).verticalScroll(rememberScrollState())) {
        DetailTopBar("Start activity", onBack)
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            EllavioCard(Modifier.fillMaxWidth()) { Canvas(Modifier.fillMaxWidth().height(180.dp)) { fauxMapDraw(this) } }
            val acc = accuracyM.value
            Text(
                when {
                    // Once ready, a missing accuracy is shown as ±0 m rather than hiding the line.
                    gpsReady.value -> "GPS ready · ±%.0f m".format(acc ?: 0f)
                    acc != null -> "Improving GPS · ±%.0f m".format(acc)
                    granted -> "Waiting for GPS…"
                    else -> "Location permission needed"
                },
                color = if (gpsReady.value) ellavioGreenText else ellavioOrange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            SectionLabel("Workout type")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("run" to "Run", "walk" to "Walk", "hike" to "Hike").forEach { (k, label) ->
                    FilterChip(selected = type == k, onClick = { type = k }, label = { Text(label) })
                }
            }
            // Start stays disabled until the callback marks GPS ready. The selected type travels
            // to the service as an intent extra.
            PlanButton("Start", enabled = gpsReady.value) {
                // Started as a foreground service so recording can continue after this screen is
                // gone. onStart runs right after the intent is sent.
                ContextCompat.startForegroundService(ctx, Intent(ctx, RunTrackingService::class.java)
                    .setAction(RunTrackingService.ACTION_START).putExtra(RunTrackingService.EXTRA_TYPE, type))
                onStart()
            }
        }
    }
}

// Live recording: time, distance, pace and GPS state from RunTrackingState; the service does the work.
@Composable
fun RunTrackerScreen(onSave: () -> Unit) {
    val ctx = LocalContext.current
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), RunTrackerNotifLauncher)
    // On API 33 and later the notification permission is requested each time the screen enters
    // composition. RunTrackerNotifLauncher ignores the result, so recording goes ahead either way.
    LaunchedEffect(Unit) { if (Build.VERSION.SDK_INT >= 33) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    // A plain startService is enough here because the service was already started in the
    // foreground from the start screen.
    fun send(action: String) { ctx.startService(Intent(ctx, RunTrackingService::class.java).setAction(action)) }
    val s = RunTrackingState
    Column(Modifier.fillMaxSize().background(ellavioBg).padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            if (!s.running) "Paused" else if (s.gpsFix) "Recording · GPS locked" else "Recording · searching for GPS…",
            color = if (s.running) ellavioGreenText else ellavioOrange, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        // elapsed is in seconds, and the same value drives both the clock and the pace.
        Text(fmtClock(s.elapsed), color = ellavioText, fontSize = 56.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth()) {
            RunStat("Distance", "%.2f km".format(s.distanceM / 1000.0), Modifier.weight(1f))
            // Pace is seconds per km. For example, 2000 m in 660 s gives 660 / 2.0 = 330 s per km
            // before formatting, and anything under 10 m shows "--".
            RunStat("Pace", paceText(s.distanceM, s.elapsed), Modifier.weight(1f))
        }
        EllavioCard(Modifier.fillMaxWidth()) { Canvas(Modifier.fillMaxWidth().height(160.dp)) { fauxMapDraw(this) } }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f)) {
                if (s.running) PlanButton("Pause", color = ellavioOrange) { send(RunTrackingService.ACTION_PAUSE) }
                else PlanButton("Resume") { send(RunTrackingService.ACTION_RESUME) }
            }
            Column(Modifier.weight(1f)) {
                PlanButton("Finish", color = ellavioRed) {
                    // The stop intent is handled by the service asynchronously, while the fields
                    // below are read at once, so RecordedRun holds the values from the moment of
                    // the tap.
                    send(RunTrackingService.ACTION_STOP)
                    // toList takes a snapshot, so later changes to recPoints do not reach the
                    // saved run.
                    RecordedRun.points = s.recPoints.toList()
                    RecordedRun.distanceM = s.distanceM
                    RecordedRun.movingTimeS = s.elapsed
                    RecordedRun.startTimeIso = s.startIso
                    onSave()
                }
            }
        }
    }
}

// After the run: summary, how it felt, Strava and segment choices, then save.
@Composable
fun SaveRunScreen(onBack: () -> Unit, onMain: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rec = RecordedRun
    // Holds the index of the chosen feeling, 0 to 3 for Easy to All out, or null before any
    // choice.
    val feel = remember { mutableStateOf<Int?>(null) }
    // The Strava switch starts from the setting HealthSync holds for this context.
    val strava = remember { mutableStateOf(HealthSync.sendToStrava(ctx)) }
    val saveAsSegment = remember { mutableStateOf(false) }
    val segmentName = remember { mutableStateOf("") }
    var segmentMsg by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(ellavioBg).verticalScroll(rememberScrollState())) {
        DetailTopBar("Run summary", onBack)
        Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            EllavioCard(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Canvas(Modifier.fillMaxWidth().height(140.dp)) { fauxMapDraw(this) }
                    Row(Modifier.fillMaxWidth()) {
                        RunStat("Distance", "%.2f km".format(rec.distanceM / 1000.0), Modifier.weight(1f))
                        RunStat("Time", fmtClock(rec.movingTimeS), Modifier.weight(1f))
                        RunStat("Pace", paceText(rec.distanceM, rec.movingTimeS), Modifier.weight(1f))
                    }
                }
            }
            SectionLabel("How did it feel?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Easy", "Good", "Hard", "All out").forEachIndexed { i, label ->
                    FilterChip(selected = feel.value == i, onClick = SaveRunFeelOption(i, feel), label = { Text(label) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Send to Strava", color = ellavioText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(checked = strava.value, onCheckedChange = SendToStravaToggle(ctx, strava))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Save as segment", color = ellavioText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Switch(checked = saveAsSegment.value, onCheckedChange = { SaveAsSegmentToggle(saveAsSegment)() })
            }
            if (saveAsSegment.value) {
                OutlinedTextField(segmentName.value, SegmentNameChange(segmentName), Modifier.fillMaxWidth(), label = { Text("Segment name") }, singleLine = true)
            }
            segmentMsg?.let { Text(it, color = ellavioGreenText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            Text("%d GPS points".format(rec.points.size), color = ellavioTextDim, fontSize = 12.sp)
            // Disabled while saving so a second tap cannot start another upload. saveRun resets
            // the flag when the upload fails or finishes.
            PlanButton(if (saving) "Saving…" else "Save run", enabled = !saving) {
                saving = true
                // The store is initialised before it is used for creating or matching segments.
                SegmentStore.init(ctx)
                // Segment work is done locally and synchronously, before the upload starts. A
                // blank name becomes "My segment", and a null result from createSegment leaves no
                // message.
                segmentMsg = if (saveAsSegment.value) {
                    SegmentStore.createSegment(segmentName.value.trim().ifBlank { "My segment" }, rec.points)?.let { "Segment \"${it.name}\" saved" }
                } else {
                    // Without a new segment, the run is matched against stored segments and only
                    // the first match is reported, as a new best or as an ordinary effort.
                    SegmentStore.matchAndRecord(rec.points).firstOrNull()?.let { m ->
                        (if (m.isNewBest) "New best on " else "Effort on ") + "${m.segment.name}: ${fmtClock(m.effort.durationS)}"
                    }
                }
                // The upload runs in the screen's coroutine scope. On success onMain is called. On
                // failure saving is reset and the screen stays, so Save can be tapped again.
                scope.launch { saveRun(rec, onMain, { strava.value }, { segmentMsg }, { saving = it }) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
