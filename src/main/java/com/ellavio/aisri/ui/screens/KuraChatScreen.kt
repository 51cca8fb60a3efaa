/*
 * Runs a chat with Coach Kura as a list of messages held in screen state, opening with a fixed
 * greeting. The local send function appends the user's text, clears the input, sends it in a
 * coroutine, then appends either the coach's reply with an optional workout or a fallback message.
 * Each reply replaces the suggestion chips. Both the chips and the send button go through send,
 * and its busy flag allows only one request in flight at a time.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch

/** Chat with Coach Kura. A reply can suggest a workout, which starts a run from its bubble. */
@Composable
fun KuraChatScreen(onBack: () -> Unit, onStartRun: () -> Unit) {
    // Seeded with one coach message so the list is never empty and the scroll target is always
    // valid.
    val msgs = remember { mutableStateListOf(ChatMsg(false, "Hi, I'm Coach Kura. Ask me about today's session, your readiness or your last run.")) }
    // Replaced after each reply; stays empty until the first successful one.
    val suggestions = remember { mutableStateListOf<String>() }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Trims the text and ignores empty input or a call made while a reply is pending; this also
    // covers chip taps, which stay clickable while sending.
    fun send(text: String) {
        val t = text.trim()
        if (t.isEmpty() || sending.value) return
        msgs += ChatMsg(true, t)
        input.value = ""
        sending.value = true
        scope.launch {
            // A missing token and a failed call both end up as null and get the same fallback
            // message.
            val reply = runCatching { Session.token?.let { ApiClient.kuraChat(it, t) } }.getOrNull()
            msgs += if (reply == null) ChatMsg(false, "I couldn't reach the coaching engine just now — try again in a moment.")
            else ChatMsg(false, reply.reply, reply.workoutLabel,
                listOfNotNull(reply.workoutZone, reply.workoutDuration?.let { "$it min" }).joinToString(" · ").ifBlank { null })
            // Clears the chips even when the reply failed, so stale suggestions are not offered.
            suggestions.clear(); reply?.let { suggestions += it.suggestions }
            // Cleared before scrolling, so the typing line is already gone and the last item is
            // the new message.
            sending.value = false
            // Any failure while scrolling is caught, so it does not escape the launched coroutine.
            runCatching { listState.animateScrollToItem(msgs.size - 1) }
        }
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Coach Kura", onBack)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are keyed by position; messages are only appended, so existing indices stay
            // stable.
            items(msgs.size, key = null, contentType = KuraChatItemContentType(KuraChatNoKey, msgs)) {
                KuraChatItemContent(msgs, onStartRun).invoke(this, it)
            }
            // The typing line is placed after the messages and shown only while a request is
            // pending.
            if (sending.value) item { Text("Coach Kura is typing…", color = ellavioCyan, fontSize = 12.sp) }
        }
        if (suggestions.isNotEmpty()) {
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip sends its text directly, without placing it in the input field.
                items(suggestions.size) { i ->
                    Box(Modifier.clip(RoundedCornerShape(16.dp)).background(ellavioSurfaceAlt)
                        .clickable { send(suggestions[i]) }.padding(horizontal = 12.dp, vertical = 7.dp)) {
                        Text(suggestions[i], color = ellavioBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value, onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask Coach Kura…") },
                maxLines = 4,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ellavioText, unfocusedTextColor = ellavioText,
                    focusedContainerColor = ellavioSurfaceAlt, unfocusedContainerColor = ellavioSurfaceAlt,
                    cursorColor = ellavioBlue, focusedBorderColor = ellavioBlue, unfocusedBorderColor = ellavioOutline),
            )
            Spacer(Modifier.size(8.dp))
            // Enables the button only for non-blank input with no request pending; send still
            // trims the text.
            val canSend = input.value.isNotBlank() && !sending.value
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(50)).background(if (canSend) ellavioBlue else ellavioSurfaceAlt)
                .clickable(enabled = canSend) { send(input.value) }, contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.Send, "Send", modifier = Modifier.size(20.dp),
                    tint = if (canSend) Color.White else ellavioTextMute)
            }
        }
    }
}
