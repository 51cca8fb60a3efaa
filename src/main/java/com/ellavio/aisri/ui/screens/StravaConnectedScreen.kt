/*
 * Builds the Integrations screen, which shows whether Strava, Suunto, COROS and Garmin are linked
 * and offers connect, sync and disconnect actions for the first three. Link flags come from a
 * profile call made with the session token. Connect taps open the provider's authorisation URL in
 * the browser, while sync, disconnect and send actions run as helpers launched in the screen's
 * coroutine scope. One counter, refreshTick, keys the profile load and both watch sections, so
 * bumping it on resume, on Refresh or after an unlink reloads all of them together. Provider
 * helpers receive the busy, note and refresh states as MutableState objects, so they can report a
 * message, release the buttons or ask for a reload from inside their coroutine. One watch section
 * pings the paired wearable through a companion object; the other reads the account's watch links
 * from the server and unlinks one or all watches behind a confirmation dialog.
 */
package com.ellavio.aisri.ui.screens

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioPurple
import com.ellavio.aisri.ui.theme.ellavioTextDim
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.ui.draw.alpha
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import com.ellavio.aisri.data.WatchPairLogic
import com.ellavio.aisri.data.api.AuthExpiredException
import com.ellavio.aisri.data.api.MyWatchStatus
import com.ellavio.aisri.data.api.PairedWatch
import com.ellavio.aisri.data.api.WatchUnlinkResult
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurface
import java.time.Instant
import java.time.ZoneId
import androidx.compose.runtime.MutableState

// When false, the Unlink button stays visible but shows a "coming soon"
// message instead of sending the unlink command.
private const val WATCH_UNLINK_ENABLED = true

// Sync-dot colour for a watch whose last sync is stale.
private val AMBER = Color(0xFFF5A623)

/**
 * Root composable of the screen. onOpenHealthImport and onOpenWatchPair default to no-ops, so a
 * caller that leaves them out still gets cards that accept taps but do nothing.
 */
@Composable
fun StravaConnectedScreen(
    onBack: () -> Unit,
    onOpenHealthImport: () -> Unit = {},
    onOpenWatchPair: () -> Unit = {},
) {
    // Used only to start the browser intent in the three Connect paths.
    val ctx = LocalContext.current
    // Jobs launched from this scope are tied to the screen's composition and are cancelled when it
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until a profile load succeeds; every Connect tap needs it to build the
    // authorisation URL.
    var userId by remember { mutableStateOf<String?>(null) }
    // The link flags start false, so each provider reads "Not linked" until the first profile load
    // succeeds, and keeps doing so when there is no session token.
    var stravaConnected by remember { mutableStateOf(false) }
    var garminConnected by remember { mutableStateOf(false) }
    var suuntoConnected by remember { mutableStateOf(false) }
    var corosConnected by remember { mutableStateOf(false) }
    // Kept both as a state object and as a delegate: the delegate serves reads and writes here,
    // and the object is handed to the action helpers so they can change it from their coroutine.
    // All providers share this one flag, so a running action disables every row's buttons. This
    // composable only ever sets it to true, so only the helpers that receive busyState can clear
    // it.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Same two-handle pattern as busy. The value is shown in the green card at the top of the
    // list.
    val noteState = remember { mutableStateOf<String?>(null) }
    var note by noteState
    // Each change of this counter restarts the profile load and both watch sections' checks.
    // Helpers that receive refreshState can bump it to ask for a reload after they finish.
    val refreshState = remember { mutableStateOf(0) }
    var refreshTick by refreshState

    // Re-load profile whenever the screen comes into view (first compose +
    // after each refresh tick).
    LaunchedEffect(refreshTick) {
        // With no token nothing is loaded, and the link flags and userId keep whatever values they
        // already had.
        val t = Session.token ?: return@LaunchedEffect
        // runCatching swallows any failure from the profile call, so a failed load leaves the
        // previous values on screen and shows no message.
        runCatching {
            val p = ApiClient.profile(t)
            userId = p.id
            stravaConnected = p.stravaConnected
            garminConnected = p.garminConnected
            suuntoConnected = p.suuntoConnected
            corosConnected  = p.corosConnected
        }
    }

    // Auto-refresh when the activity comes back into the foreground, e.g.
    // after the user completes an OAuth flow in the browser.
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed through
    // onDispose before a new one is added. Removing it on dispose also stops the lifecycle from
    // holding an observer for a screen that is gone.
    androidx.compose.runtime.DisposableEffect(owner) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, ev ->
            if (ev == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // Adding the observer replays events up to the current state, so an
                // already-resumed screen gets ON_RESUME at once and reloads a second time. Each
                // bump also re-checks the watch, because the same counter feeds EllavioWatchSection.
                refreshTick++
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // The top bar sits outside the scrolling area. The inner column takes the remaining height
    // through weight(1f) and scrolls on its own, so the bar stays fixed.
    Column(
        modifier = Modifier.fillMaxSize().ellavioBg(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar("Integrations", onBack)
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The card appears only while note is non-null. This composable never sets note back
            // to null, so the last message stays until a helper replaces or clears it.
            note?.let { EllavioCard(Modifier.fillMaxWidth()) {
                Text(it, color = ellavioGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            } }

            // Watch sync section — rendered at the top.
            EllavioWatchSection(
                refreshCount = refreshTick,
                onOpenWatchPair = onOpenWatchPair,
                onRefresh = { refreshTick++ },
            )
            // Gets the same counter, and its onChanged bumps it. An unlink therefore reloads the
            // profile, the watch reachability and the watch link status together.
            LinkedWatchSection(refreshTick, onOpenWatchPair) { refreshTick++ }

            // Strava section
            SectionLabel("Strava", color = ellavioCyan)
            // When linked, the main button reads "Sync now" and launches the sync helper, and a
            // Disconnect button appears. When not linked, the main button reads "Connect" and
            // opens the browser, and no second button is shown.
            ProviderRow(
                title      = "Strava",
                connected  = stravaConnected,
                key        = "strava",
                actionLabel = if (stravaConnected) "Sync now" else "Connect",
                onAction = {
                    if (stravaConnected) {
                        // busy is set before launching, so both buttons are disabled in the next
                        // frame, even before the coroutine starts running.
                        busy = true
                        scope.launch { syncStravaAction(noteState, busyState, refreshState) }
                    } else {
                        // return@ProviderRow leaves only this tap's lambda. Before the profile has
                        // loaded, a Connect tap therefore does nothing and sets no note.
                        val sub = userId ?: return@ProviderRow
                        // If no app can handle the URL, startActivity throws; runCatching swallows
                        // the error and the note below is still set.
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(ApiClient.stravaConnectUrl(sub))))
                        }
                        // When the user returns from the browser, the ON_RESUME observer bumps the
                        // counter, and the reload flips this row to linked if the server now
                        // reports Strava as connected.
                        note = "Authorise ELLAVIO in the browser, then return here and pull to refresh."
                    }
                },
                secondaryLabel = if (stravaConnected) "Disconnect" else null,
                onSecondary = { busy = true; scope.launch { disconnectStravaAction(noteState, busyState, refreshState) } },
                busy = busy,
            )
            // Strava attribution badge, shown directly under the Strava row.
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(
                    com.ellavio.aisri.R.drawable.ic_strava_badge
                ),
                contentDescription = "Powered by Strava",
                modifier = Modifier
                    .height(18.dp)
                    .padding(start = 4.dp),
                contentScale = androidx.compose.ui.layout.ContentScale.Fit,
            )

            // ── Suunto section ───────────────────────────────────────────
            SectionLabel("Suunto", color = ellavioCyan)
            // Same connect, sync and disconnect pattern as the Strava row, using the Suunto URL
            // and helpers.
            ProviderRow(
                title      = "Suunto",
                connected  = suuntoConnected,
                key        = "suunto",
                actionLabel = if (suuntoConnected) "Sync now" else "Connect",
                onAction = {
                    if (suuntoConnected) {
                        busy = true
                        scope.launch { syncSuuntoAction(noteState, busyState, refreshState) }
                    } else {
                        val sub = userId ?: return@ProviderRow
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(ApiClient.suuntoConnectUrl(sub))))
                        }
                        note = "Authorise ELLAVIO in the browser — you'll return here automatically."
                    }
                },
                secondaryLabel = if (suuntoConnected) "Disconnect" else null,
                onSecondary = { busy = true; scope.launch { disconnectSuuntoAction(noteState, busyState, refreshState) } },
                busy = busy,
            )
            // Suunto badge, drawn at 16dp, slightly lower than the Strava badge.
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(
                    com.ellavio.aisri.R.drawable.ic_suunto_badge
                ),
                contentDescription = "Suunto",
                modifier = Modifier
                    .height(16.dp)
                    .padding(start = 4.dp),
                contentScale = androidx.compose.ui.layout.ContentScale.Fit,
            )
            // One-tap send-workout-to-watch — only shown when Suunto is linked.
            if (suuntoConnected) {
                // Shown only while Suunto is linked. The tap is ignored while busy. The helper
                // receives no refreshState, so sending a workout does not reload the profile.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(ellavioCyan)
                        .clickable(enabled = !busy) {
                            busy = true
                            scope.launch { pushSuuntoGuideAction(noteState, busyState) }
                        }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label follows the screen-wide busy flag, so it reads "Sending…" during
                    // any provider action, not only this one.
                    Text(
                        if (busy) "Sending…" else "Send today's workout to your Suunto watch",
                        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }

            // ── COROS section ────────────────────────────────────────────
            SectionLabel("COROS", color = ellavioCyan)
            // Same pattern as the Strava and Suunto rows, using the COROS URL and helpers, with no
            // badge below it.
            ProviderRow(
                title      = "COROS",
                connected  = corosConnected,
                key        = "coros",
                actionLabel = if (corosConnected) "Sync now" else "Connect",
                onAction = {
                    if (corosConnected) {
                        busy = true
                        scope.launch { syncCorosAction(noteState, busyState, refreshState) }
                    } else {
                        val sub = userId ?: return@ProviderRow
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(ApiClient.corosConnectUrl(sub))))
                        }
                        note = "Sign in to COROS in the browser and tap Allow — you'll return here automatically."
                    }
                },
                secondaryLabel = if (corosConnected) "Disconnect" else null,
                onSecondary = { busy = true; scope.launch { disconnectCorosAction(noteState, busyState, refreshState) } },
                busy = busy,
            )

            // Health Connect — Samsung Health, Google Fit, OnePlus Health.
            // Tapping opens the in-app importer screen.
            SectionLabel("Other sources", color = ellavioCyan)
            // The clickable sits on the wrapping Box. The inner row has no buttons because both
            // labels are null, so a tap anywhere on the card calls onOpenHealthImport.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onOpenHealthImport() }
            ) {
                Column {
                    // connected is hard-coded to false, so this row always shows a grey dot and
                    // "Not linked". Health Connect status is not read on this screen.
                    ProviderRow("Samsung Health & watches", false, "samsung_health",
                        actionLabel = null, onAction = {},
                        secondaryLabel = null, onSecondary = {}, busy = false)
                    Text(
                        "Tap to import runs from Samsung Health, Google Fit or OnePlus Health via Health Connect.",
                        color = ellavioTextDim, fontSize = 11.sp,
                    )
                }
            }
            // Garmin — sync status only.
            ProviderRow(
                title      = "Garmin Connect",
                connected  = garminConnected,
                key        = "garmin",
                actionLabel = null, onAction = {},
                secondaryLabel = null, onSecondary = {}, busy = false,
            )
            // Fixed not-linked row with no actions. Its connected value is a constant, not read
            // from the profile.
            ProviderRow("Apple Health", false, "watch",
                actionLabel = null, onAction = {},
                secondaryLabel = null, onSecondary = {}, busy = false)
            // Bottom gap inside the scroll area, so the last row does not touch the screen edge.
            Spacer(Modifier.height(8.dp))
        }
    }
}

// ── ELLAVIO Watch sync status ─────────────────────────────────────────────
// Pings the paired WearOS node every time `refreshCount` increments and
// shows whether the watch is reachable. Also acts as the entry-point
// button for the in-app watch pairing flow.
@Composable
private fun EllavioWatchSection(
    refreshCount: Int,
    onOpenWatchPair: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Used only to build the watch companion below.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per composition of this section. ctx is not a remember key, so a new context
    // does not produce a new companion.
    val companion = remember { WatchCompanion(ctx) }
    // Three states: null means not yet checked, true means reachable, false means not reachable.
    // The badge colour, badge text and caption each switch on this value.
    var nodeReachable by remember { mutableStateOf<Boolean?>(null) }
    var pinging by remember { mutableStateOf(false) }
    var unlinking by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }

    // Poll reachability whenever the parent triggers a refresh (onResume,
    // post-pair). No periodic loop is started.
    LaunchedEffect(refreshCount) {
        // Runs again on every refreshCount change; a check still in flight is cancelled when the
        // counter changes. nodeReachable is not reset to null first, so after the first result the
        // badge keeps its last answer instead of showing CHECKING again.
        nodeReachable = companion.hasReachableNode()
    }

    EllavioCard(Modifier.fillMaxWidth()) {
        Text("APPLE WATCH (ANDROID PHONE)",
            color = ellavioCyan, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Small filled badge whose colour and text both come from nodeReachable. Black text is
            // used on each of the three colours.
            Box(
                Modifier
                    .padding(end = 8.dp)
                    .background(
                        when (nodeReachable) {
                            true  -> ellavioGreen
                            false -> ellavioOrange
                            null  -> ellavioTextDim
                        },
                        RoundedCornerShape(4.dp),
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                Text(
                    when (nodeReachable) {
                        true  -> "PAIRED"
                        false -> "NOT REACHABLE"
                        null  -> "CHECKING…"
                    },
                    color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                )
            }
            Text(
                when (nodeReachable) {
                    true  -> "Tap-to-sync will trigger your watch directly."
                    false -> "Paired watch isn't reachable right now."
                    null  -> "Looking for paired wearables…"
                },
                color = ellavioTextDim, fontSize = 12.sp,
            )
        }
        // Gap between the status row and the main button.
        Spacer(Modifier.height(10.dp))

        // Primary CTA — open onboarding flow
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.horizontalGradient(listOf(ellavioCyan, ellavioPurple)))
                .clickable { onOpenWatchPair() }
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only a definite true counts as paired. Both "unknown" (null) and "not reachable"
            // (false) show the setup prompt.
            Text(
                if (nodeReachable == true) "Watch — view status"
                else "Watch not yet paired — start setup",
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp,
            )
        }

        // Secondary buttons — Refresh, Ping, Unlink.
        Row(
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // onRefresh bumps the parent's counter, so this reloads the profile and the server
            // watch status as well as reachability.
            TextButton(onClick = onRefresh) {
                Text("Refresh", color = ellavioCyan, fontSize = 11.sp)
            }
            // pinging only changes the label; the button stays enabled during a ping.
            TextButton(onClick = {
                pinging = true
                scope.launch {
                    // The note text depends only on the boolean that sendPing returns.
                    val ok = companion.sendPing()
                    note = if (ok) "Pong received. Watch app is alive."
                           else "No pong. Watch not reachable or app not installed."
                    pinging = false
                }
            }) {
                Text(if (pinging) "Pinging…" else "Send ping",
                    color = ellavioCyan, fontSize = 11.sp)
            }
            // Disabled while an unlink command is in flight, so repeated taps cannot queue several
            // commands.
            TextButton(
                onClick = {
                    if (WATCH_UNLINK_ENABLED) {
                        unlinking = true
                        scope.launch {
                            // The note depends only on the boolean that sendUnlink returns.
                            val ok = companion.sendUnlink()
                            note = if (ok) "Forget-device command sent. Watch will sign out."
                                   else "No paired watch reachable right now."
                            unlinking = false
                        }
                    } else {
                        // Show a clear message instead of silently doing nothing.
                        note = "Unlink coming soon — watch app will return 'still_linked' verification once we wire the WearOS-side forget channel."
                    }
                },
                enabled = !unlinking,
            ) {
                // Precedence: the in-flight label comes first, then the disabled-feature label,
                // then the normal label.
                Text(
                    when {
                        unlinking -> "Unlinking…"
                        !WATCH_UNLINK_ENABLED -> "Unlink (soon)"
                        else -> "Unlink device"
                    },
                    color = if (WATCH_UNLINK_ENABLED) Color(0xFFFFB062)
                            else Color(0xFFFFB062).copy(alpha = 0.6f),
                    fontSize = 11.sp,
                )
            }
        }
        // Section-local message, kept separate from the screen-level note card.
        note?.let {
            Text(it, color = ellavioTextDim, fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * Card row with a status dot, the upper-cased title, a Linked or Not linked caption, and up to two
 * buttons. A null label hides its button. Both buttons ignore taps while busy is true.
 */
@Composable
private fun ProviderRow(
    title: String,
    connected: Boolean,
    key: String,
    actionLabel: String?,
    onAction: () -> Unit,
    secondaryLabel: String?,
    onSecondary: () -> Unit,
    busy: Boolean,
) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 10dp box with a 5dp corner radius draws as a circle: green when connected, dim
            // otherwise.
            Box(Modifier.size(10.dp).background(
                if (connected) ellavioGreen else ellavioTextDim,
                RoundedCornerShape(5.dp)))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title.uppercase(), color = Color.White, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold)
                Text(if (connected) "Linked" else "Not linked", color = ellavioTextDim, fontSize = 11.sp)
            }
            // Filled cyan main button.
            actionLabel?.let { lbl ->
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(ellavioCyan)
                        .clickable(enabled = !busy) { onAction() }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) { Text(lbl, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
            // Lightly tinted purple second button, placed after the main one.
            secondaryLabel?.let { lbl ->
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(ellavioPurple.copy(alpha = 0.1f))
                        .clickable(enabled = !busy) { onSecondary() }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) { Text(lbl, color = ellavioPurple, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/**
 * Row variant led by an icon, dimmed to half opacity when not connected. The outlined second
 * button comes before the orange main button. The main label collapses to "…" while busy, and both
 * buttons ignore taps while busy.
 */
@Composable
private fun IconProviderRow(
    name: String, connected: Boolean, icon: String,
    primary: String?, onPrimary: () -> Unit,
    secondary: String?, onSecondary: () -> Unit,
    busy: Boolean,
) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            EllavioIcon(icon, Modifier.alpha(if (connected) 1f else 0.5f), 36.dp)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (connected) "Connected · auto-sync on" else "Not connected",
                    color = if (connected) ellavioGreen else ellavioTextMute, fontSize = 12.sp,
                )
            }
            secondary?.let {
                Box(Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, ellavioOutline, RoundedCornerShape(10.dp))
                    .clickable(enabled = !busy) { onSecondary() }.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(it, color = ellavioTextDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.size(8.dp))
            }
            primary?.let {
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(ellavioOrange)
                    .clickable(enabled = !busy) { onPrimary() }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(if (busy) "…" else it, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * The "ELLAVIO watch app" section: the watch link status, pairing, and unlinking one
 * watch or all of them.
 *
 * @param refresh Changing it re-runs the status check.
 * @param onPair Called by the "Pair with code" and "Pair another watch" buttons.
 * @param onChanged Handed to the unlink confirmation.
 */
@Composable
private fun LinkedWatchSection(refresh: Int, onPair: () -> Unit, onChanged: () -> Unit) {
    // Scope for the unlink request launched from the dialog.
    val scope = rememberCoroutineScope()
    // Null until the first successful load. Later failures keep the last good status instead of
    // clearing it.
    var status by remember { mutableStateOf<MyWatchStatus?>(null) }
    // True only when a load has failed and there is no earlier status to show. It selects the
    // Retry card.
    var statusFailed by remember { mutableStateOf(false) }
    // Bumped by the "Retry" button in the degraded state below, re-running the check.
    var statusRetry by remember { mutableStateOf(0) }
    // Non-null opens the confirmation dialog; the value says whether it's unlinking
    // one watch or all of them.
    var unlinkTarget by remember { mutableStateOf<UnlinkTarget?>(null) }
    // True while an unlink request runs. It blocks dismissing the dialog and disables both dialog
    // buttons.
    var unlinking by remember { mutableStateOf(false) }
    // Red message shown under the section. It is cleared when a new unlink starts.
    var unlinkError by remember { mutableStateOf<String?>(null) }
    // Green success message shown under the section. It is cleared whenever a new unlink target is
    // chosen.
    var unlinkNote by remember { mutableStateOf<String?>(null) }
    // Whether the three-dot menu on the not-linked card is open.
    var overflowOpen by remember { mutableStateOf(false) }

    // Keyed on the parent's refresh and on the local retry counter, so either one restarts the
    // load; a load still in flight is cancelled.
    LaunchedEffect(refresh, statusRetry) {
        // With no token, status stays null and the section keeps showing the CHECKING card.
        val token = Session.token ?: return@LaunchedEffect
        try {
            // A successful load also clears any earlier failure flag.
            status = ApiClient.myWatch(token)
            statusFailed = false
        } catch (_: AuthExpiredException) {
            // An expired session is not shown as an error here.
        } catch (_: Exception) {
            // Only flag the failure if there's no prior status to stay looking at.
            if (status == null) statusFailed = true
        }
    }

    SectionLabel("ELLAVIO watch app", color = ellavioCyan)

    // Copied into a local value so the when-branches can smart-cast it; the delegated state
    // property itself cannot be smart-cast.
    val current = status
    // Branch order matters. A failure with no status shows Retry; a connected status lists
    // watches; any other loaded status shows the not-linked card; everything else shows CHECKING.
    // An expired session with no status never sets the failure flag, so it stays on CHECKING.
    when {
        current == null && statusFailed -> {
            EllavioCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Couldn't check your watch link.",
                        color = ellavioTextMute, fontSize = 12.5.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // The flag is cleared before bumping the counter, so the section shows
                    // CHECKING until the reload finishes.
                    SmallButton("Retry", filled = false, onClick = {
                        statusFailed = false
                        statusRetry++
                    })
                }
            }
        }
        current != null && current.connected -> {
            // Taken once per recomposition, so every card's dates and freshness use the same
            // reference time.
            val now = Instant.now()
            val zone = ZoneId.systemDefault()
            // One card per linked watch, each with its sync line; with no watch list,
            // a single generic card without it.
            val watches: List<Pair<PairedWatch?, Boolean>> =
                if (current.watches.isNotEmpty()) current.watches.map { it to true }
                else listOf<Pair<PairedWatch?, Boolean>>(null to false)
            // Example: a connected status with an empty watch list becomes the single pair (null,
            // false). That gives one generic card with the default label, the status-level link
            // date, no sync line and no per-watch Unlink button.
            for ((w, hasSeen) in watches) {
                // A watch's own linkedAt wins; it falls back to the status-level linkedAt, which
                // is always what the generic card uses.
                val linked = WatchPairLogic.parseInstant(w?.linkedAt ?: current.linkedAt)
                val seen = WatchPairLogic.parseInstant(w?.lastSeenAt)
                EllavioCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        EllavioIcon("watch", size = 36.dp)
                        Spacer(Modifier.size(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(w?.deviceLabel ?: "Garmin / Wear OS watch",
                                color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text(
                                linked?.let { "Linked ${WatchPairLogic.shortDate(it, zone, now)}" } ?: "Linked",
                                color = ellavioGreen, fontSize = 12.sp,
                            )
                            // false only for the generic card, which has no per-watch last-seen
                            // time to show.
                            if (hasSeen) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The tint comes from freshness even when seen is null; the
                                    // text then reads "Not synced yet".
                                    val tint = when (WatchPairLogic.freshness(seen, now)) {
                                        WatchPairLogic.Freshness.FRESH -> ellavioGreen
                                        WatchPairLogic.Freshness.STALE -> AMBER
                                        WatchPairLogic.Freshness.OLD -> ellavioTextMute
                                    }
                                    Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(tint))
                                    Spacer(Modifier.size(6.dp))
                                    Text(
                                        if (seen == null) "Not synced yet"
                                        else "Last synced ${WatchPairLogic.relativeAgo(seen, now)}",
                                        color = ellavioTextDim, fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                        // The generic card has no watch id to unlink, so it gets no button;
                        // "Unlink all watches" below remains available.
                        if (w != null) {
                            // Clears both messages and closes the overflow menu before setting the
                            // target, so the dialog opens on a clean state.
                            SmallButton("Unlink", filled = false, onClick = {
                                unlinkError = null
                                unlinkNote = null
                                overflowOpen = false
                                unlinkTarget = UnlinkTarget.One(w)
                            })
                        }
                    }
                }
            }
            // Action row aligned to the end, with an 8dp gap between the buttons.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // Same reset sequence as the per-watch Unlink, but aimed at every watch.
                SmallButton("Unlink all watches", filled = false, onClick = {
                    unlinkError = null
                    unlinkNote = null
                    overflowOpen = false
                    unlinkTarget = UnlinkTarget.All
                })
                SmallButton("Pair another watch", filled = false, onClick = onPair)
            }
        }
        // A status was loaded but it is not connected.
        current != null -> {
            EllavioCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    EllavioIcon("watch", modifier = Modifier.alpha(0.5f), size = 36.dp)
                    Spacer(Modifier.size(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Garmin (ELLAVIO app) or Wear OS watch",
                            color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("Not linked", color = ellavioTextMute, fontSize = 12.sp)
                    }
                    SmallButton("Pair with code", filled = true, onClick = onPair)
                    // The outer Box anchors the DropdownMenu to the three-dot icon.
                    Box {
                        Box(
                            Modifier.padding(start = 4.dp).size(32.dp).clip(RoundedCornerShape(50))
                                .clickable { overflowOpen = true },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.MoreVert, "More watch options", tint = ellavioTextDim)
                        }
                        DropdownMenu(
                            expanded = overflowOpen,
                            onDismissRequest = { overflowOpen = false },
                        ) {
                            // Offers "Unlink all watches" even though the status says nothing is
                            // linked; it uses the same reset sequence as the other unlink entries.
                            DropdownMenuItem(
                                text = { Text("Unlink all watches") },
                                onClick = {
                                    unlinkError = null
                                    unlinkNote = null
                                    overflowOpen = false
                                    unlinkTarget = UnlinkTarget.All
                                },
                            )
                        }
                    }
                }
            }
        }
        else -> {
            // Still waiting for the first status.
            EllavioCard(Modifier.fillMaxWidth()) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("CHECKING", color = ellavioCyan, fontSize = 12.sp)
                }
            }
        }
    }

    // Green note left by the last successful unlink.
    unlinkNote?.let {
        Text(it, color = ellavioGreen, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
    // Red error left by the last failed unlink.
    unlinkError?.let {
        Text(it, color = ellavioRed, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
    // The dialog is shown for as long as a target is set. The all flag switches the title, body
    // text and confirm label.
    unlinkTarget?.let { target ->
        val all = target is UnlinkTarget.All
        // Outside taps and back presses are ignored while a request runs, so the dialog cannot
        // close before the result arrives.
        AlertDialog(
            onDismissRequest = { if (!unlinking) unlinkTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        unlinking = true
                        unlinkError = null
                        scope.launch {
                            try {
                                // With no token, return@launch skips straight to finally:
                                // unlinking is reset, and the dialog stays open with no message.
                                val token = Session.token ?: return@launch
                                // Unlinking one watch leaves the other listed watches linked, less
                                // any the server unlinked together with it. Unlinking all counts as
                                // 0 left, so its note never uses `remaining`.
                                val remaining = when (target) {
                                    // Example for a single watch: the status lists 3 watches and
                                    // the server reports 1 also unlinked, so 3 - 1 - 1 = 1 and the
                                    // note reads "1 watch still connected". With no status loaded
                                    // the size counts as 1, giving 0 and a plain "Watch unlinked".
                                    // A result other than Unlinked subtracts nothing extra.
                                    UnlinkTarget.All -> {
                                        ApiClient.unlinkAllWatches(token)
                                        0
                                    }
                                    is UnlinkTarget.One -> ApiClient.unlinkWatch(token, target.watch.id).let { r ->
                                        (status?.watches?.size ?: 1) - 1 - ((r as? WatchUnlinkResult.Unlinked)?.alsoUnlinked?.size ?: 0)
                                    }
                                }
                                // The dialog is closed before the note is written, so the note
                                // appears under the refreshed cards.
                                unlinkTarget = null
                                // Pluralisation example: remaining 2 gives "2 watches still
                                // connected", and remaining 1 gives "1 watch still connected".
                                unlinkNote = when {
                                    target is UnlinkTarget.All -> "All watches unlinked"
                                    remaining > 0 ->
                                        "Watch unlinked. $remaining watch${if (remaining == 1) "" else "es"} still connected."
                                    else -> "Watch unlinked"
                                }
                                // The parent bumps its counter, which reloads the status and
                                // replaces the card list.
                                onChanged()
                            } catch (_: AuthExpiredException) {
                            } catch (_: Exception) {
                                // Any other failure closes the dialog and shows the red error. An
                                // expired session is caught above and leaves the dialog open
                                // without a message.
                                unlinkTarget = null
                                unlinkError = "Couldn't unlink the watch. Try again in a moment."
                            } finally {
                                // In finally, so every exit path, including the no-token return,
                                // re-enables the dialog buttons.
                                unlinking = false
                            }
                        }
                    },
                    enabled = !unlinking,
                ) {
                    // The label follows the request state, then the one-or-all target.
                    Text(
                        if (unlinking) "Unlinking…" else if (all) "Unlink all watches" else "Unlink",
                        color = ellavioRed,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { unlinkTarget = null }, enabled = !unlinking) {
                    // Disabled together with the confirm button while a request runs.
                    Text("Cancel")
                }
            },
            title = { Text(if (all) "Unlink all watches?" else "Unlink this watch?") },
            text = {
                Text(
                    if (all) "Every watch will stop sending runs and health data to ELLAVIO " +
                        "and will ask to pair again."
                    else "It will stop sending runs and health data to ELLAVIO and will ask to pair again."
                )
            },
            containerColor = ellavioSurface,
            titleContentColor = ellavioText,
            textContentColor = ellavioTextDim,
        )
    }
}

// Read and write helpers for the watch section's state and the unlink target.

private fun readWatchStatus(state: MutableState<MyWatchStatus?>) = state.value
/**
 * Each wrapper only reads or assigns .value on the state it is given, so every write triggers
 * recomposition of whatever reads that state.
 */
private fun readBoolean(state: MutableState<Boolean>) = state.value
private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readInt(state: MutableState<Int>) = state.value
private fun writeInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun readUnlinkTarget(state: MutableState<UnlinkTarget?>) = state.value
private fun readBoolean2(state: MutableState<Boolean>) = state.value
private fun writeBoolean2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readString(state: MutableState<String?>) = state.value
private fun readString2(state: MutableState<String?>) = state.value
private fun readBoolean3(state: MutableState<Boolean>) = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun writeString(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Unlike writeString, this one takes a non-nullable String state, so it cannot clear the value to
 * null.
 */
private fun writeString2(state: MutableState<String>, value: String) { state.value = value }
/**
 * Accepts only a non-null status, so it cannot reset a state to "not loaded".
 */
private fun writeWatchStatus(state: MutableState<MyWatchStatus?>, value: MyWatchStatus) { state.value = value }
private fun writeUnlinkTarget(state: MutableState<UnlinkTarget?>, value: UnlinkTarget?) { state.value = value }
/**
 * Used by ask to clear the pending-confirmation text.
 */
private fun writePendingConfirm(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Used by ask to clear the feedback text.
 */
private fun writeFeedback(state: MutableState<String?>, value: String?) { state.value = value }

// Clears the pending messages and busy flag, then opens the confirmation for the given target.
private fun ask(
    pendingConfirm: MutableState<String?>,
    feedback: MutableState<String?>,
    busy: MutableState<Boolean>,
    unlinkTarget: MutableState<UnlinkTarget?>,
    step: UnlinkTarget,
) {
    // The three resets come first and the target is written last, so by the time the confirmation
    // opens on the new target, the old texts and busy flag are already cleared.
    writePendingConfirm(pendingConfirm, null)
    writeFeedback(feedback, null)
    writeBusy(busy, false)
    writeUnlinkTarget(unlinkTarget, step)
}

/**
 * A filled button gets an orange background and white text; an unfilled one gets an outline and
 * dim text. It has no enabled parameter, so it accepts taps in every state.
 */
@Composable
private fun SmallButton(label: String, filled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .let { m ->
                if (filled) m.background(ellavioOrange)
                else m.border(1.dp, ellavioOutline, RoundedCornerShape(10.dp))
            }
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The text colour follows the same filled flag as the background.
        Text(
            label,
            color = if (filled) Color.White else ellavioTextDim,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
