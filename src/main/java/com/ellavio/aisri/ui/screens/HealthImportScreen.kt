/*
 * Builds one screen that links two data sources: Health Connect on the device, and a Strava import
 * run through ApiClient. All state lives in remembered Compose state, so it is lost when the
 * screen leaves composition, except the settings HealthSync stores. The grant flags are set by
 * refreshHcGrants, both at launch and after every permission request. The green sync button fills
 * routeQueue from HealthConnectManager.sync. The route launcher and the routeResult effect then
 * work through that queue one workout at a time, requesting each GPS route and uploading it. The
 * orange button at the bottom pulls Strava activities on its own busy flag.
 */
package com.ellavio.aisri.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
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
import com.ellavio.aisri.data.HealthConnectAvailability
import com.ellavio.aisri.data.HealthConnectManager
import com.ellavio.aisri.data.HealthSync
import com.ellavio.aisri.data.HealthWorkout
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurfaceHi
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Connects data sources: on-device Health Connect and cloud Strava import.
 */
@Composable
fun HealthImportScreen(onBack: () -> Unit) {
    // Each triple holds a label, a description and a default switch state. The label is also the
    // key into hcDataTypes and the title of each card in the Data types section.
    val hcSources = listOf(
        Triple("Runs", "GPS activities & laps", true),
        Triple("Heart rate", "Continuous + workout HR", true),
        Triple("Sleep", "Stages & duration", true),
        Triple("HRV", "Morning readiness", false),
        Triple("Steps", "Daily movement", false),
    )

    // Seeded once from the triples' third values, so Runs, Heart rate and Sleep start on and HRV
    // and Steps start off. Later toggles survive recomposition.
    val hcDataTypes = remember { mutableStateMapOf<String, Boolean>().apply {
        hcSources.forEach { put(it.first, it.third) }
    }}

    // Guards only the Strava import button. Health Connect sync uses hcBusy instead, so both jobs
    // can run at the same time.
    var busy by remember { mutableStateOf(false) }
    // The Boolean picks green or red text and the String is the message. Null hides the Strava
    // result card.
    var importResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // The permission callback, the sync button and the route effect all write this value, and the
    // last writer wins. For example, the route summary replaces the earlier "Imported …" text.
    var hcResult by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // ── Health Connect (on-device) ─────────────────────────────────────
    val ctx = LocalContext.current
    // Nothing on this screen assigns this again after first composition. Installing Health Connect
    // through the install button does not change the UI until the screen is composed anew.
    var hcAvailability by remember { mutableStateOf(HealthConnectManager.availability(ctx)) }
    // Stays false until refreshHcGrants finishes, so the Grant access button can show briefly even
    // when access is already held.
    var hcGranted by remember { mutableStateOf(false) }
    var hcMorningMissing by remember { mutableStateOf(false) }
    var hcBackgroundMissing by remember { mutableStateOf(false) }
    // Both values are read from HealthSync when the screen is first composed. hcLastSyncMs is read
    // again after every sync attempt.
    var hcToStrava by remember { mutableStateOf(HealthSync.sendToStrava(ctx)) }
    var hcLastSyncMs by remember { mutableStateOf(HealthSync.lastSuccessMs(ctx)) }
    var hcBusy by remember { mutableStateOf(false) }
    // Filled from HealthConnectManager.syncDaily as a success flag and a message. A thrown error
    // becomes a red "Daily sync failed".
    var hcDailyStatus by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    /** Reads the currently granted permissions and updates the grant flags. */
    suspend fun refreshHcGrants() {
        // Recomputes all three flags from the grant set. hcGranted needs every permission in
        // HealthConnectManager.permissions. The morning and background flags only drive the extra
        // links, which show only while hcGranted is true.
        val granted = HealthConnectManager.grantedPermissions(ctx)
        hcGranted = granted.containsAll(HealthConnectManager.permissions)
        hcMorningMissing = !granted.containsAll(HealthConnectManager.morningPermissions)
        hcBackgroundMissing = !granted.contains(HealthConnectManager.backgroundPermission)
    }

    // Runs once per entry into composition. It skips the permission query when Health Connect is
    // not installed or not supported.
    LaunchedEffect(Unit) {
        if (hcAvailability == HealthConnectAvailability.AVAILABLE) {
            refreshHcGrants()
        }
    }

    // Health Connect permission flow; grants are rechecked once the result returns.
    val hcPermLauncher = rememberLauncherForActivityResult(
        HealthConnectManager.permissionRequestContract()
    ) { _ ->
        scope.launch {
            // The launcher's own result is ignored and the grants are read again. The morning and
            // background requests share this launcher, so they also clear or set the "Grant
            // access" message.
            refreshHcGrants()
            hcResult = if (!hcGranted)
                "Grant access to read workouts, sleep and steps" else null
        }
    }

    // ── Route maps (second pass) ───────────────────────────────────────
    // For each queued run a system request returns that run's GPS route,
    // which is then uploaded as a map.
    val routeQueue = remember { mutableStateListOf<HealthWorkout>() }
    // Holds the workout whose route request is out. While it is non-null, the "Add route maps"
    // button is hidden.
    var routePending by remember { mutableStateOf<HealthWorkout?>(null) }
    var routeResult by remember {
        mutableStateOf<Pair<HealthWorkout, androidx.health.connect.client.records.ExerciseRoute?>?>(null)
    }
    // Counts successful route uploads in the current pass. The button resets it before the first
    // request.
    var routesAdded by remember { mutableStateOf(0) }

    // When a route comes back for a pending workout, a fresh pair is stored. That new key restarts
    // the effect below even if the route is null.
    val routeLauncher = rememberLauncherForActivityResult(
        HealthConnectManager.routeRequestContract()
    ) { route ->
        // A null route skips the upload; the queue still advances.
        routePending?.let { routeResult = it to route }
            ?: run { routeResult = null }
    }

    // Upload a returned route, then launch the next one from the queue.
    LaunchedEffect(routeResult) {
        val (workout, route) = routeResult ?: return@LaunchedEffect
        val token = Session.token
        if (route != null && token != null) {
            // Keeps only latitude and longitude, as pairs, from each route point.
            val points = route.route.map { it.latitude to it.longitude }
            // Sample down to about 250 points.
            val step = if (points.size > 250) points.size / 250 + 1 else 1
            // Integer seconds, truncated. For example, 1,805,900 ms becomes 1805 s.
            val elapsed = ((workout.endEpochMs - workout.startEpochMs) / 1000).toInt()
            // Instant.toString gives an ISO-8601 UTC timestamp ending in Z.
            val started = Instant.ofEpochMilli(workout.startEpochMs).toString()
            // A failed upload is swallowed so the queue still advances. Only a successful upload is
            // counted.
            runCatching {
                // The sport is always sent as "run". Heart rate values are passed through from the
                // workout unchanged.
                ApiClient.importHealthWorkout(
                    token, workout.title, workout.distanceM, elapsed,
                    started, "run", workout.avgHr, workout.maxHr,
                    points.filterIndexed { i, _ -> i % step == 0 })
            }.onSuccess { routesAdded++ }
        }
        // Both fields are cleared before the next workout is picked. The next request then starts
        // from an idle state, and the button's check sees no request in flight.
        routePending = null
        routeResult = null
        // This takes the next queued workout. A workout with no recordId ends the pass without a
        // summary, and any remaining items wait for the button.
        if (routeQueue.isNotEmpty()) {
            routePending = routeQueue.removeAt(0)
            val recordId = routePending?.recordId
            if (recordId != null) {
                routeLauncher.launch(recordId)
            } else {
                routePending = null
            }
        } else {
            // The summary appears only when the queue drains through this effect. It counts only
            // uploads that succeeded.
            hcResult = "Route maps added for $routesAdded run(s) ✓"
        }
    }

    // The top bar stays fixed, and the middle column takes the leftover height through weight(1f)
    // and scrolls. The Strava button sits below it, outside the scroll.
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(title = "Connect data sources", onBack = onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // ── On-device: Health Connect ───────────────────────
            SectionLabel("On-device (Health Connect)", color = ellavioCyan)
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        EllavioIcon("watch", size = 36.dp)
                        Spacer(Modifier.size(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Health Connect", color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(
                                text = when (hcAvailability) {
                                    HealthConnectAvailability.AVAILABLE ->
                                        if (hcGranted) "Connected — imports runs & strength sessions from Samsung Health, Google Fit, OnePlus Health or any watch app that syncs here"
                                        else "Installed — grant access to read Samsung Health / Google Fit / watch data"
                                    HealthConnectAvailability.NOT_INSTALLED ->
                                        "Requires the Health Connect app (free, from Google)"
                                    HealthConnectAvailability.UNSUPPORTED ->
                                        "Not supported on this device"
                                },
                                color = ellavioTextDim, fontSize = 12.sp
                            )
                        }
                    }
                    // Shown in green whatever it says, including "Sync failed" and "Log in to
                    // import".
                    hcResult?.let {
                        Text(it, color = ellavioGreen, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    hcDailyStatus?.let { (ok, msg) ->
                        Text(msg, color = if (ok) ellavioGreen else ellavioRed, fontSize = 12.sp,
                            modifier = Modifier.padding(top = 4.dp))
                    }
                    // Requests only the morning permissions through the shared launcher. Its
                    // callback then recomputes hcMorningMissing.
                    if (hcGranted && hcMorningMissing) {
                        Text(
                            "+ Allow sleep, resting HR & HRV for your Morning Check",
                            color = ellavioBlue, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 8.dp).clickable {
                                hcPermLauncher.launch(HealthConnectManager.morningPermissions)
                            }
                        )
                    }
                    if (hcGranted && hcBackgroundMissing) {
                        Text(
                            "+ Sync automatically, even when ELLAVIO is closed",
                            color = ellavioBlue, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = 8.dp).clickable {
                                // The value returned by BackgroundPermissionRequest, built around
                                // the shared launcher, is invoked right away with no arguments.
                                BackgroundPermissionRequest(hcPermLauncher)()
                            }
                        )
                    }
                    if (hcGranted) {
                        val last = hcLastSyncMs
                        // The frequency text follows the background grant, not whether any
                        // background work is actually scheduled.
                        val freq = if (hcBackgroundMissing) "syncs each time you open ELLAVIO"
                                   else "syncs automatically every few hours"
                        // A stored value of zero or less reads as "Not synced yet". Any other
                        // value is shown as relative time rounded to minutes, such as "5 minutes
                        // ago".
                        val lastText = if (last > 0) "Last synced " +
                            android.text.format.DateUtils.getRelativeTimeSpanString(
                                last, System.currentTimeMillis(),
                                android.text.format.DateUtils.MINUTE_IN_MILLIS)
                        else "Not synced yet"
                        Text("$lastText · $freq", color = ellavioTextMute, fontSize = 11.sp,
                            modifier = Modifier.padding(top = 6.dp))
                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text("Also send to Strava", color = ellavioText,
                                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text("New watch workouts appear on Strava too (needs Strava connected)",
                                    color = ellavioTextDim, fontSize = 11.sp)
                            }
                            // Updates the local state for the UI and also stores the choice
                            // through HealthSync.
                            Switch(
                                checked = hcToStrava,
                                onCheckedChange = {
                                    hcToStrava = it
                                    HealthSync.setSendToStrava(ctx, it)
                                },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White, checkedTrackColor = ellavioBlue,
                                    uncheckedThumbColor = ellavioTextMute, uncheckedTrackColor = ellavioSurfaceHi,
                                    uncheckedBorderColor = ellavioOutline
                                )
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        when {
                            // Not-installed is checked first. An unsupported device gets no button;
                            // every other state without a grant falls through to the grant button.
                            hcAvailability == HealthConnectAvailability.NOT_INSTALLED -> {
                                Box(
                                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                        .background(ellavioBlue)
                                        .clickable {
                                            scope.launch {
                                                runCatching { HealthConnectManager.openInstallPage(ctx) }
                                            }
                                        }
                                        .padding(vertical = 12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("Install Health Connect", color = Color.White,
                                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                            hcAvailability == HealthConnectAvailability.UNSUPPORTED -> {}
                            !hcGranted -> {
                                Box(
                                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                        .background(ellavioBlue)
                                        .clickable { hcPermLauncher.launch(HealthConnectManager.permissions) }
                                        .padding(vertical = 12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text("Grant access", color = Color.White,
                                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                            else -> {
                                // Shown only while routes are queued and no request is out. It
                                // shares the row with Sync now, and the two split the width
                                // through weight(1f).
                                if (routeQueue.isNotEmpty() && routePending == null) {
                                    Box(
                                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                            .background(ellavioBlue)
                                            .clickable {
                                                // The queue may have changed since this button was
                                                // composed, for example by a sync clearing it, so it
                                                // is checked again at click time.
                                                if (routeQueue.isEmpty()) return@clickable
                                                // Resets the counter so the closing summary counts
                                                // only this pass.
                                                routesAdded = 0
                                                routePending = routeQueue.removeAt(0)
                                                val recordId = routePending?.recordId
                                                if (recordId != null) {
                                                    routeLauncher.launch(recordId)
                                                } else {
                                                    routePending = null
                                                }
                                            }
                                            .padding(vertical = 12.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("Add route maps (${routeQueue.size})",
                                            color = Color.White, fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold)
                                    }
                                }
                                Box(
                                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                        .background(if (hcBusy) ellavioSurfaceHi else ellavioGreen)
                                        .clickable(enabled = !hcBusy) {
                                            // Set before the coroutine starts, so the next
                                            // recomposition disables the button and greys it out.
                                            hcBusy = true
                                            scope.launch {
                                                hcResult = runCatching {
                                                    // The label return makes this message the result.
                                                    // Without a token, routeQueue is left untouched and
                                                    // the sync is skipped.
                                                    if (Session.token == null) return@runCatching "Log in to import"
                                                    val s = HealthConnectManager.sync(ctx)
                                                    // The queue is replaced, not appended to. If a route
                                                    // request is already out, the effect finds the new
                                                    // queue when it advances.
                                                    routeQueue.clear()
                                                    routeQueue.addAll(s.routeCandidates)
                                                    // Pluralises on the count. For example, 1 gives
                                                    // "Imported 1 workout", and 3 workouts with two
                                                    // route candidates give "Imported 3 workouts, 2 with
                                                    // routes to map".
                                                    var msg = "Imported ${s.workouts} workout${if (s.workouts == 1) "" else "s"}"
                                                    if (s.routeCandidates.isNotEmpty()) {
                                                        msg += ", ${s.routeCandidates.size} with routes to map"
                                                    }
                                                    // The hint is added only when nothing was imported
                                                    // and the morning permissions are missing.
                                                    if (s.workouts == 0 && hcMorningMissing) {
                                                        msg += " · sleep, resting HR & HRV not granted yet"
                                                    }
                                                    msg
                                                }.getOrElse { "Sync failed" }
                                                // Read again after success or failure, so the "Last
                                                // synced" line reflects whatever HealthSync stored.
                                                hcLastSyncMs = HealthSync.lastSuccessMs(ctx)
                                                // The daily sync runs after the workout sync
                                                // whatever its outcome, even when the user is not
                                                // logged in.
                                                hcDailyStatus = runCatching {
                                                    HealthConnectManager.syncDaily(ctx)
                                                }.getOrElse { false to "Daily sync failed" }
                                                // Cleared only after both sync steps finish, so the
                                                // button stays disabled through the daily sync as
                                                // well.
                                                hcBusy = false
                                            }
                                        }
                                        .padding(vertical = 12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(if (hcBusy) "Syncing…" else "Sync now", color = Color.White,
                                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
            }

            // ── Cloud-synced: Strava ────────────────────────────
            SectionLabel("Cloud (Strava)", color = ellavioCyan)
            // A fixed note. The actual import is done by the orange button pinned below the
            // scrolling column.
            EllavioCard(Modifier.fillMaxWidth()) { healthImportStravaNote() }

            // Placed between the Strava note and the data types, and hidden while importResult is
            // null.
            importResult?.let { (ok, msg) ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Text(msg, color = if (ok) ellavioGreen else ellavioRed,
                         fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            SectionLabel("Data types", color = ellavioCyan)
            // One card per triple, in list order. The label is used both as the text and as the
            // map key.
            hcSources.forEach { s ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(s.first, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(s.second, color = ellavioTextDim, fontSize = 12.sp)
                        }
                        // The comparison with true treats a missing key as off.
                        Switch(
                            checked = hcDataTypes[s.first] == true,
                            onCheckedChange = TriplePreferenceToggle(hcDataTypes, s),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White, checkedTrackColor = ellavioBlue,
                                uncheckedThumbColor = ellavioTextMute, uncheckedTrackColor = ellavioSurfaceHi,
                                uncheckedBorderColor = ellavioOutline
                            )
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Sits outside the scrolling column, so it stays visible at the bottom however long the
        // content is.
        Box(
            Modifier.fillMaxWidth().padding(18.dp).clip(RoundedCornerShape(16.dp)).background(ellavioOrange)
                .clickable(enabled = !busy) {
                    busy = true
                    // Clears the previous result so an old message is not shown during a new
                    // import.
                    importResult = null
                    scope.launch {
                        importResult = runCatching {
                            // When there is no token, the Elvis return makes a red "Not logged in"
                            // the result, and no request is made.
                            val token = Session.token ?: return@runCatching false to "Not logged in"
                            // n is the number of activities reported. Only n > 0 counts as
                            // success: 0 gives a red "No new activities", and 4 gives a green
                            // "Imported 4 activities from Strava".
                            val n = ApiClient.syncStrava(token)
                            (n > 0) to if (n > 0) "Imported $n activities from Strava" else "No new activities"
                        }.getOrElse { false to (it.message ?: "Import failed") }
                        // Reset only after the result is stored, so the button re-enables together
                        // with the new message.
                        busy = false
                    }
                }.padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) { Text(if (busy) "Importing…" else "Import recent activities", color = Color.White,
                 fontSize = 16.sp, fontWeight = FontWeight.Bold) }
    }
}

/** The Strava card's text: what "Import recent activities" below does. */
@Composable
private fun healthImportStravaNote() {
    Column {
        // The Strava card's title, styled to match the "Health Connect" heading in the card above.
        Text("Strava", color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Imports your recent Strava activities — connect Strava in Connected apps first.",
            color = ellavioTextDim, fontSize = 12.sp)
    }
}
