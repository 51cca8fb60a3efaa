/*
 * Runs a chat screen with a running coach. CoachScreen keeps the message list, input text, a
 * sending flag and the scroll position in remembered state, and draws a header, a scrolling column
 * of Bubble rows and an input row. The send button calls sendMessage, which appends the user's
 * text, clears the field, sets the flag and starts a coroutine. That coroutine asks
 * ApiClient.chatMessage for a reply using the session token and the earlier turns, appends the
 * reply or a fallback, clears the flag and scrolls to the end.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.ScrollState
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CoachScreen(onBack: () -> Unit) {
    // Each entry pairs a sender tag with its text; the tag "coach" picks the bubble side and, in
    // sendMessage, the history role. The seeded greeting is therefore sent as the first
    // "assistant" turn of every history.
    val msgs = remember { mutableStateListOf("coach" to "Hi, I'm Coach Kura 👋 Ask me anything — today's session, pacing, recovery, niggles, or your race goal.") }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize().ellavioBg()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null,
                modifier = Modifier.size(24.dp).clickable(onClick = onBack), tint = ellavioText)
            Spacer(Modifier.size(12.dp))
            Box(Modifier.size(38.dp).clip(RoundedCornerShape(50)).background(ellavioSurfaceAlt), contentAlignment = Alignment.Center) {
                EllavioIcon(name = "aisri", size = 26.dp)
            }
            Spacer(Modifier.size(10.dp))
            Column {
                Text("Coach Kura", color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The subtitle and its colour follow the sending flag, so "typing…" shows only
                // while a reply is pending.
                Text(if (sending.value) "typing…" else "Your running coach",
                    color = if (sending.value) ellavioCyan else ellavioTextMute, fontSize = 12.sp)
            }
        }

        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Any tag other than "coach" is drawn as a user bubble on the right.
            msgs.forEach { (who, text) -> Bubble(text, fromCoach = who == "coach") }
            // The "…" bubble is drawn only while sending and is never added to msgs, so it does
            // not end up in the history sent to the model.
            if (sending.value) Bubble("…", fromCoach = true)
            Spacer(Modifier.height(8.dp))
        }

        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value, onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask your coach…") },
                maxLines = 4,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ellavioText, unfocusedTextColor = ellavioText,
                    focusedContainerColor = ellavioSurfaceAlt, unfocusedContainerColor = ellavioSurfaceAlt,
                    cursorColor = ellavioBlue, focusedBorderColor = ellavioBlue, unfocusedBorderColor = ellavioOutline),
            )
            Spacer(Modifier.size(8.dp))
            // Enabled colour, clickability and icon tint all test the same condition: non-blank
            // input and no request in flight. So at most one request runs at a time.
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(50))
                    .background(if (input.value.isNotBlank() && !sending.value) ellavioBlue else ellavioSurfaceAlt)
                    .clickable(enabled = input.value.isNotBlank() && !sending.value) {
                        sendMessage(msgs, scope, input, sending, scroll)
                    },
                contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.Send, "Send", modifier = Modifier.size(20.dp),
                    tint = if (input.value.isNotBlank() && !sending.value) Color.White else ellavioTextMute)
            }
        }
    }
}

private fun sendMessage(
    msgs: SnapshotStateList<Pair<String, String>>,
    scope: CoroutineScope,
    input: MutableState<String>,
    sending: MutableState<Boolean>,
    scroll: ScrollState,
) {
    // The trimmed text is both stored and sent, so "  pace? " becomes "pace?"; input made only of
    // spaces trims to empty and stops here.
    val text = input.value.trim()
    // Repeats the button's condition, so a call with nothing to send or with a reply still pending
    // changes no state.
    if (text.isEmpty() || sending.value) return
    // This append must come before the launch: the coroutine drops exactly this last entry to
    // build the history. The sending flag blocks any other append until the reply arrives.
    msgs += ("user" to text)
    input.value = ""
    sending.value = true
    scope.launch {
        // Earlier turns as context for the model (excludes the new message, which is
        // passed separately).
        val history = msgs.dropLast(1).map { (who, t) ->
            (if (who == "user") "user" else "assistant") to t
        }
        // The chat call is made only when Session.token is non-null, so a missing token gives
        // null. A thrown error also gives null through runCatching, and a blank reply is turned
        // into null by takeIf. All three cases show the fallback text instead.
        val reply = runCatching {
            Session.token?.let { ApiClient.chatMessage(it, text, history) }
        }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: "I couldn't reach the coaching engine just now — try again in a moment."
        msgs += ("coach" to reply)
        // The flag is cleared only after the reply is in msgs, which re-enables the send button
        // and hides the "…" bubble together.
        sending.value = false
        // Scrolls to the current end of the column; any exception from the animation is swallowed
        // so it cannot escape the coroutine.
        runCatching { scroll.animateScrollTo(scroll.maxValue) }
    }
}

@Composable
private fun Bubble(text: String, fromCoach: Boolean) {
    // Coach messages sit at the start of the row and user messages at the end.
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromCoach) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Top) {
        // The bubble width is capped at 300dp, so long text wraps instead of spanning the screen.
        Box(
            Modifier.widthIn(max = 300.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (fromCoach) ellavioSurface else ellavioBlue)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) { Text(text, color = if (fromCoach) ellavioTextDim else Color.White, fontSize = 14.sp) }
    }
}
