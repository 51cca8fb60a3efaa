/*
 * Shows the notification feed: a launched effect fetches the latest 30 events and then marks the
 * inbox seen on the server. The list keeps the read flags from that fetch, so unread rows stay
 * highlighted while the screen is open. A failed first load shows a retry view whose button bumps
 * a counter, and that counter is the effect's key, so the fetch runs again. Tapping an event with
 * a deep link passes it to both navigation callbacks.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Inbox
import com.ellavio.aisri.ui.components.AppUpdateBellItem
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/**
 * Notification feed. Opening it marks the inbox seen on the server; the rows keep the read flags
 * they were loaded with, so what was new stays marked while the screen is open.
 */
@Composable
fun InboxScreen(
    onBack: () -> Unit = {},
    onOpen: (String) -> Unit = {},
    onSquadChat: () -> Unit = {},
    openSquadLink: (String) -> Unit = {},
) {
    val inbox = remember { mutableStateOf<Inbox?>(null) }
    // Set only by a failed fetch and cleared at the start of each attempt.
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    // Keyed on retry, so the error view's retry loads again; a failure shows LoadError.
    LaunchedEffect(retry) {
        // Without a token nothing is fetched and the screen stays on "Loading…".
        val tok = Session.token ?: return@LaunchedEffect
        failed = false
        // On failure the previous inbox value is kept, so a list that loaded earlier stays on
        // screen.
        runCatching { ApiClient.inbox(tok, limit = 30) }.onSuccess { inbox.value = it }.onFailure { failed = true }
        // Marks the inbox seen only when the fetched data reports unread items; the shown rows are
        // not refetched, so they keep their unread state.
        if ((inbox.value?.unreadCount ?: 0) > 0) ApiClient.markInboxSeen(tok)
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Inbox", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AppUpdateBellItem()
            val events = inbox.value?.events
            when {
                // The error view appears only when nothing has loaded yet; once a list exists, a
                // later failure is not shown.
                events == null && failed -> LoadError({ retry++ }, "Couldn't load your inbox.")
                events == null -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                events.isEmpty() -> EllavioCard(Modifier.fillMaxWidth()) {
                    Text("Nothing new. Kudos, comments, follows and coach notes show up here.", color = ellavioTextMute, fontSize = 14.sp)
                }
                else -> events.forEach { e ->
                    // The athlete route passes onOpen and the coach tab openSquadLink; the other
                    // one stays a no-op. An event without a link only shows its text.
                    EllavioCard(Modifier.fillMaxWidth().clickable(enabled = e.deepLink != null) {
                        // Both callbacks receive the same link; whichever the caller left as its
                        // default does nothing.
                        e.deepLink?.let { onOpen(it); openSquadLink(it) }
                    }) {
                        Row(verticalAlignment = Alignment.Top) {
                            // Unread events get a blue dot; read ones keep a transparent dot so
                            // the titles stay aligned.
                            Box(Modifier.padding(top = 6.dp).size(8.dp).clip(RoundedCornerShape(50))
                                .background(if (e.read) Color.Transparent else ellavioBlue))
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(e.title, color = ellavioText, fontSize = 14.sp,
                                    fontWeight = if (e.read) FontWeight.Normal else FontWeight.Bold)
                                e.body?.let { Text(it, color = ellavioTextDim, fontSize = 13.sp) }
                                Spacer(Modifier.height(2.dp))
                                // The event's creation time is shown relative to now.
                                Text(Dates.relative(e.createdAt), color = ellavioTextMute, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.size(8.dp))
        }
    }
}
