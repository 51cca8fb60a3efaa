package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.WatchPairLogic
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.AuthExpiredException
import com.ellavio.aisri.data.api.MyWatchStatus
import com.ellavio.aisri.data.api.PairedWatch
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.launch

// Sync-dot colour for a watch whose last sync is stale.
private val AMBER = Color(0xFFF5A623)

/**
 * The "ELLAVIO watch app" section: the watch link status, pairing, and unlinking one
 * watch or all of them.
 *
 * @param refresh Changing it re-runs the status check.
 * @param onPair Called by the "Pair with code" and "Pair another watch" buttons.
 * @param onChanged Handed to the unlink confirmation.
 */
@Composable
private fun EllavioWatchSection(refresh: Int, onPair: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf<MyWatchStatus?>(null) }
    var statusFailed by remember { mutableStateOf(false) }
    // Bumped by the "Retry" button in the degraded state below, re-running the check.
    var statusRetry by remember { mutableStateOf(0) }
    // Non-null opens the confirmation dialog; the value says whether it's unlinking
    // one watch or all of them.
    var unlinkTarget by remember { mutableStateOf<UnlinkTarget?>(null) }
    var unlinking by remember { mutableStateOf(false) }
    var unlinkError by remember { mutableStateOf<String?>(null) }
    var unlinkNote by remember { mutableStateOf<String?>(null) }
    // Whether the three-dot menu on the not-linked card is open.
    var overflowOpen by remember { mutableStateOf(false) }

    // Keyed on both values, so a new `refresh` from the caller or a local Retry each starts a
    // fresh check. With no session token the check is skipped, and `status` stays as it was.
    LaunchedEffect(refresh, statusRetry) {
        val token = Session.token ?: return@LaunchedEffect
        try {
            status = ApiClient.myWatch(token)
            statusFailed = false
        } catch (_: AuthExpiredException) {
            // An expired session is not shown as an error here.
        } catch (_: Exception) {
            // Only flag the failure if there's no prior status to stay looking at.
            if (status == null) statusFailed = true
        }
    }

    SectionLabel("ELLAVIO watch app", accent = ellavioCyan)

    // Copied into a local val because a delegated state property can't be smart-cast; the branches
    // below rely on `current` being non-null.
    val current = status
    // Branch order matters. The failure card shows only while no status has ever loaded. A
    // connected status comes before the generic non-null case, and anything left is the first load
    // still running.
    when {
        current == null && statusFailed -> {
            EllavioCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Couldn't check your watch link.",
                        color = ellavioTextMute, fontSize = 12.5.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // Clearing `statusFailed` before bumping the key makes the section fall
                    // through to the "CHECKING" card while the retry runs.
                    SmallButton("Retry", filled = false, onClick = {
                        statusFailed = false
                        statusRetry++
                    })
                }
            }
        }
        current != null && current.connected -> {
            val now = Instant.now()
            val zone = ZoneId.systemDefault()
            // One card per linked watch, each with its sync line; with no watch list,
            // a single generic card without it.
            val watches: List<Pair<PairedWatch?, Boolean>> =
                if (current.watches.isNotEmpty()) current.watches.map { it to true }
                else listOf<Pair<PairedWatch?, Boolean>>(null to false)
            for ((w, hasSeen) in watches) {
                // A watch without its own link time falls back to the account-level `linkedAt`.
                // The generic card, where `w` is null, always uses the account value.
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
                            if (hasSeen) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    val tint = when (WatchPairLogic.freshness(seen, now)) {
                                        WatchPairLogic.Freshness.FRESH -> ellavioGreen
                                        WatchPairLogic.Freshness.STALE -> AMBER
                                        WatchPairLogic.Freshness.OLD -> ellavioTextMute
                                    }
                                    Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(tint))
                                    Spacer(Modifier.size(6.dp))
                                    // A watch that has never synced reads "Not synced yet". The
                                    // dot colour still comes from `freshness` of a null instant.
                                    Text(
                                        if (seen == null) "Not synced yet"
                                        else "Last synced ${WatchPairLogic.relativeAgo(seen, now)}",
                                        color = ellavioTextDim, fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                        // Per-watch unlink needs a device id, so the placeholder card has no
                        // Unlink button.
                        if (w != null) {
                            // Each way into the dialog clears the previous note and error and
                            // closes the overflow menu. That way only the outcome of this unlink
                            // is shown afterwards.
                            SmallButton("Unlink", filled = false, onClick = {
                                unlinkError = null
                                unlinkNote = null
                                overflowOpen = false
                                unlinkTarget = UnlinkTarget.One(w.id, w.deviceLabel)
                            })
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                SmallButton("Unlink all watches", filled = false, onClick = {
                    unlinkError = null
                    unlinkNote = null
                    overflowOpen = false
                    unlinkTarget = UnlinkTarget.All
                })
                SmallButton("Pair another watch", filled = false, onClick = onPair)
            }
        }
        // Status loaded but not connected. "Unlink all watches" is still offered here through the
        // overflow menu.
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

    // The note and the error sit below the section, outside the card branches. They persist across
    // status reloads until the next unlink attempt clears them.
    unlinkNote?.let {
        Text(it, color = ellavioGreen, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
    unlinkError?.let {
        Text(it, color = ellavioRed, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
    unlinkTarget?.let { target ->
        val all = target is UnlinkTarget.All
        // Outside taps and back are ignored while a request is in flight. That keeps the dialog,
        // and its disabled buttons, up until the call finishes.
        AlertDialog(
            onDismissRequest = { if (!unlinking) unlinkTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        unlinking = true
                        unlinkError = null
                        scope.launch {
                            try {
                                // Returning here still runs the `finally` below, so `unlinking` is
                                // reset. The dialog stays open because `unlinkTarget` is left set.
                                val token = Session.token ?: return@launch
                                // Only the single-watch call gives back how many watches are still
                                // linked. Unlinking all counts as 0 left, so its note never uses
                                // `remaining`.
                                val remaining = when (target) {
                                    UnlinkTarget.All -> {
                                        ApiClient.unlinkWatchAll(token)
                                        0
                                    }
                                    is UnlinkTarget.One -> ApiClient.unlinkWatch(token, target.deviceId)
                                }
                                unlinkTarget = null
                                unlinkNote = when {
                                    target is UnlinkTarget.All -> "All watches unlinked"
                                    // For example, 1 left reads "1 watch still connected" and 3
                                    // left reads "3 watches still connected".
                                    remaining > 0 ->
                                        "Watch unlinked. $remaining watch${if (remaining == 1) "" else "es"} still connected."
                                    else -> "Watch unlinked"
                                }
                                // Reached only when the unlink call returned without throwing. A
                                // failure or an expired session never triggers it.
                                onChanged()
                            } catch (_: AuthExpiredException) {
                            } catch (_: Exception) {
                                // The dialog closes on failure so the error line below the section
                                // is visible.
                                unlinkTarget = null
                                unlinkError = "Couldn't unlink the watch. Try again in a moment."
                            } finally {
                                unlinking = false
                            }
                        }
                    },
                    enabled = !unlinking,
                ) {
                    // The label switches to "Unlinking…" for either target while the request runs.
                    Text(
                        if (unlinking) "Unlinking…" else if (all) "Unlink all watches" else "Unlink",
                        color = ellavioRed,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { unlinkTarget = null }, enabled = !unlinking) {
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
