/*
 * Shows the device-local forum from ForumStore: topic chips, a thread composer and expandable
 * thread cards with replies and upvotes. ForumStore does not notify Compose, so a refreshTick
 * counter stands in for change tracking. Each create, reply or upvote path is handed the tick and
 * bumps it, which re-runs the remembered thread query and recomposes the cards that read it.
 * Topic, composer visibility and the one expanded thread live in state held by
 * CommunityForumScreen. Chip rows, text-field setters and button handlers come from factory
 * functions that take those state holders.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.ForumStore
import com.ellavio.aisri.data.ForumThread
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

// State read/write helpers used by the forum pieces.
internal fun getCommunityTopic(s: MutableState<String?>): String? = s.value
internal fun setCommunityTopic(s: MutableState<String?>, v: String?) { s.value = v }
internal fun getNewThreadTopic(s: MutableState<String>): String = s.value
internal fun setNewThreadTopic(s: MutableState<String>, v: String) { s.value = v }
internal fun getNewThreadTitle(s: MutableState<String>): String = s.value
internal fun setNewThreadTitle(s: MutableState<String>, v: String) { s.value = v }
internal fun getNewThreadBody(s: MutableState<String>): String = s.value
internal fun setNewThreadBody(s: MutableState<String>, v: String) { s.value = v }
/**
 * refreshTick carries no data; only the fact that it changed matters to its readers.
 */
internal fun getRefreshTick(s: MutableState<Int>): Int = s.value
internal fun setRefreshTick(s: MutableState<Int>, v: Int) { s.value = v }

/**
 * The community forum kept on the device by ForumStore: topic filter chips, a new-thread composer
 * and the threads with their replies and upvotes. With [onBack] it is a full screen ("group"),
 * without it the Squad tab's forum section.
 */
@Composable
fun CommunityForumScreen(onBack: (() -> Unit)? = null) {
    // The selected topic is passed straight to ForumStore.threadsFor, and null is the value before
    // any chip is tapped.
    val topicState = remember { mutableStateOf<String?>(null) }
    val refreshTick = remember { mutableStateOf(0) }
    val composing = remember { mutableStateOf(false) }
    val openId = remember { mutableStateOf<Long?>(null) }
    // ForumStore is not observable, so the tick is read here to re-query after every change.
    val threads = remember(getCommunityTopic(topicState), getRefreshTick(refreshTick)) { ForumStore.threadsFor(topicState.value) }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        onBack?.let { DetailTopBar("Community", it) }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // AllTopicChip and TopicChipItem return item content, which is invoked here
                    // with the lazy item scope; TopicChipItem also gets the topic's index.
                    item { AllTopicChip(topicState)(this) }
                    // One chip for each index of ForumStore.topics.
                    items(ForumStore.topics.size) { TopicChipItem(topicState)(this, it) }
                }
            }
            item {
                // While composing, the composer takes the place of the "Start a thread" button.
                if (composing.value) NewThreadComposer(
                    onPost = { topic, title, body ->
                        if (title.isNotEmpty()) {
                            ForumStore.createThread(topic, title, body)
                            composing.value = false
                            // The tick bump re-runs threadsFor so the new thread shows up.
                            setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
                        }
                    },
                    onCancel = { composing.value = false },
                ) else TextButton(onClick = { composing.value = true }) {
                    Text("+ Start a thread", color = ellavioBlue, fontWeight = FontWeight.Bold)
                }
            }
            if (threads.isEmpty()) item { Text("No threads in this topic yet.", color = ellavioTextMute, fontSize = 14.sp) }
            // Items are keyed by thread id, so a card's reply draft and open state stay with their
            // thread when the list changes.
            items(threads, key = { it.id }) { t ->
                ThreadCard(t, openId.value == t.id, refreshTick) { openId.value = if (openId.value == t.id) null else t.id }
            }
        }
    }
}

/**
 * Draws a thread's topic, author, age, title and upvotes; the body, replies and reply box appear
 * only when open.
 */
@Composable
private fun ThreadCard(t: ForumThread, open: Boolean, refreshTick: MutableState<Int>, onToggle: () -> Unit) {
    // Keyed on the thread id, so the draft stays tied to this thread.
    val reply = remember(t.id) { mutableStateOf("") }
    // The whole card toggles open; the upvote and reply buttons inside handle their own taps.
    EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Reading the tick here redraws the card after an upvote or reply changes the thread in place.
            getRefreshTick(refreshTick)
            Text("${t.topic.uppercase()} · ${t.author} · ${Dates.relative(t.createdAtIso)}", color = ellavioCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(t.title, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (open) Text(t.body, color = ellavioTextDim, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The upvote handler is built from the thread and the tick, so its redraw goes
                // through the same counter.
                Upvote(t.upvotes, t.upvotedByMe, ToggleThreadUpvote(t, refreshTick))
                Spacer(Modifier.width(12.dp))
                Text("${t.replies.size} replies", color = ellavioTextMute, fontSize = 12.sp)
            }
            if (open) {
                // Replies are drawn in the order ForumStore holds them, each with its own upvote.
                t.replies.forEach { r ->
                    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp)) {
                        Text("${r.author} · ${Dates.relative(r.createdAtIso)}", color = ellavioTextMute, fontSize = 11.sp)
                        Text(r.body, color = ellavioText, fontSize = 13.sp)
                        Upvote(r.upvotes, r.upvotedByMe, ToggleReplyUpvote(t, r, refreshTick))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(reply.value, { reply.value = it }, Modifier.weight(1f), placeholder = { Text("Write a reply") })
                    TextButton(onClick = {
                        if (reply.value.isNotBlank()) {
                            ForumStore.addReply(t.id, reply.value.trim())
                            reply.value = ""
                            setRefreshTick(refreshTick, getRefreshTick(refreshTick) + 1)
                        }
                    }) { Text("Reply", color = ellavioBlue, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/**
 * The count is shown after ▲ and turns blue when the current user has upvoted.
 */
@Composable
private fun Upvote(count: Int, mine: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 4.dp)) {
        Text("▲ $count", color = if (mine) ellavioBlue else ellavioTextMute, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** The new-thread form: topic chips, title and body; Post hands the draft to [onPost]. */
@Composable
fun NewThreadComposer(onPost: (String, String, String) -> Unit, onCancel: () -> Unit) {
    // ForumStore.topics must not be empty, since first() throws on an empty list.
    val topic = remember { mutableStateOf(ForumStore.topics.first()) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("New thread", color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // NewThreadTopicRow builds the LazyRow content from the topic state.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = NewThreadTopicRow(topic))
            // The setters come from factories wrapping the state holders, in place of inline
            // lambdas.
            OutlinedTextField(getNewThreadTitle(title), SetNewThreadTitle(title), Modifier.fillMaxWidth(), label = { Text("Title") })
            OutlinedTextField(getNewThreadBody(body), SetNewThreadBody(body), Modifier.fillMaxWidth(), label = { Text("What's on your mind?") })
            Row {
                TextButton(onClick = CancelNewThread(onCancel)) { Text("Cancel", color = ellavioTextMute) }
                // PostNewThread gets the three state holders and onPost; the caller's onPost above
                // ignores a draft with an empty title.
                TextButton(onClick = PostNewThread(onPost, topic, title, body)) { Text("Post thread", color = ellavioBlue, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
