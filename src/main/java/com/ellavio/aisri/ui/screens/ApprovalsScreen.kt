/*
 * Shows how many plan approvals are waiting, fetched once from the coach summary with the session
 * token. The summary and a loaded flag together pick one of four card messages: loading, failure,
 * none pending or a pending count. There is no retry; leaving and reopening the screen fetches
 * again.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CoachSummary
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

@Composable
fun ApprovalsScreen(onBack: () -> Unit) {
    // Stays null both while the request runs and after it fails, so the loaded flag is what tells
    // those two cases apart.
    var summary by remember { mutableStateOf<CoachSummary?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // The Unit key runs this block once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val token = Session.token
        // runCatching swallows any exception, leaving summary null; with no token the request is
        // skipped, and both cases end on the failure message.
        if (token != null) runCatching { summary = ApiClient.coachSummary(token) }
        // Set whatever the outcome, so the card moves from "Loading…" to either the result or the
        // failure text.
        loaded = true
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Approvals", onBack)
        // weight(1f) gives the scrolling column all the height left below the top bar.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A local copy lets the when branches smart-cast it to non-null, which the delegated
            // state property does not allow.
            val s = summary
            Row(verticalAlignment = Alignment.CenterVertically) {
                EllavioIcon("aisri", size = 16.dp); Spacer(Modifier.width(6.dp))
                SectionLabel("Plan approvals", color = ellavioCyan)
            }
            EllavioCard(Modifier.fillMaxWidth()) {
                when {
                    s == null -> Text(if (loaded) "Couldn't load approvals." else "Loading…", color = ellavioTextMute, fontSize = 14.sp)
                    // Any nonzero count, for example 3, falls through to the next branch and shows
                    // "3 plan(s) awaiting your approval.".
                    s.pendingApprovals == 0 -> Text("No pending plan approvals. You're all caught up.", color = ellavioTextMute, fontSize = 14.sp)
                    else -> Text("${s.pendingApprovals} plan(s) awaiting your approval.", color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Leaves extra space after the card at the bottom of the scroll area.
            Spacer(Modifier.height(8.dp))
        }
    }
}
