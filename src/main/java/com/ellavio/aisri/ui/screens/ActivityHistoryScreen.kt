/*
 * Lists the user's past activities, opens a row's detail through onOpen, and offers a file import
 * link at the top. The effect passes the token and 50 to ApiClient.activitiesList, together with a
 * callback that may set items before the call returns; the returned list then replaces it. items
 * stays null until something arrives, which the view shows as loading. failed is raised only when
 * a request fails with nothing on screen.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityItem
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlin.math.roundToInt

/** Past activities, newest first; a row opens its detail, and a file can be imported. */
@Composable
fun ActivityHistoryScreen(onBack: () -> Unit, onOpen: (Long) -> Unit, onUpload: () -> Unit = ActivityHistoryUploadNoOp) {
    // null means nothing has arrived yet, while an empty list means there are no activities to
    // show.
    var items by remember { mutableStateOf<List<ActivityItem>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }

    // Keyed on retry, so each retry reruns the request. items is not cleared, so a list already
    // shown stays up meanwhile.
    LaunchedEffect(retry) {
        // Without a token the screen stays on Loading….
        val tok = Session.token ?: return@LaunchedEffect
        // Cleared first so a retry shows Loading… instead of the error while it runs.
        failed = false
        // A cached list paints first; a failure with nothing shown offers a retry.
        runCatching { items = ApiClient.activitiesList(tok, 50) { items = it } }
            .onFailure { if (items == null) failed = true }
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Activities", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "+ Import a FIT, TCX or GPX file",
                color = ellavioOrange, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onUpload).padding(vertical = 6.dp),
            )
            val list = items
            when {
                // failed is checked before the list, which is safe because it is only set while
                // items is still null.
                failed -> LoadError(onRetry = { retry++ })
                list == null -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                list.isEmpty() -> Text("No activities yet — record a run or import a file.", color = ellavioTextMute, fontSize = 14.sp)
                else -> list.forEach { a -> ActivityRow(a) { onOpen(a.id) } }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun ActivityRow(a: ActivityItem, onClick: () -> Unit) {
    EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A distance of zero picks the strength icon, and any positive distance picks the run
            // icon.
            EllavioIcon(if (a.distanceKm > 0) "run" else "strength", size = 32.dp)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(a.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Example: 5.0 km in 27.5 min gives the date, "5.00 km" and fmtDur of 1650 s,
                // joined by " · ". The pace is appended only when present.
                Text(
                    "${Dates.ddmmyyyy(a.date)} · ${"%.2f".format(a.distanceKm)} km · ${fmtDur((a.durationMin * 60).roundToInt())}" +
                        (a.pace?.let { " · $it" } ?: ""),
                    color = ellavioTextDim, fontSize = 12.sp,
                )
            }
        }
    }
}
