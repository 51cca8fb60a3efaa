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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.DiscoverAthlete
import com.ellavio.aisri.data.api.FeedPost
import com.ellavio.aisri.data.api.GroupFeed
import com.ellavio.aisri.data.api.GroupFeedItem
import com.ellavio.aisri.data.api.PostComment
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.screens.workouts.OptionChip
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch

/**
 * The Squad (athlete "Compete", coach "Community") tab: the squad's activity feed with kudos,
 * posts with a composer, the community forum and athletes to discover.
 */
@Composable
fun SquadScreen(
    onOpenActivity: (Long) -> Unit,
    onOpenSquadInbox: () -> Unit = SquadOpenInboxNoOp,
    onOpenChallenges: () -> Unit = SquadOpenChallengesNoOp,
    onOpenLeaderboard: () -> Unit = SquadOpenLeaderboardNoOp,
    openSquadLink: ((String) -> Unit)? = null,
) {
    var tab by remember { mutableStateOf("Feed") }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Squad", color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onOpenChallenges) { Text("Challenges", color = ellavioBlue, fontWeight = FontWeight.Bold) }
            TextButton(onClick = onOpenLeaderboard) { Text("Leaderboard", color = ellavioBlue, fontWeight = FontWeight.Bold) }
        }
        Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Feed", "Forum", "Discover").forEach { t -> OptionChip(t, tab == t) { tab = t } }
        }
        when (tab) {
            "Feed" -> SquadFeed(onOpenActivity, onOpenSquadInbox, openSquadLink)
            "Forum" -> CommunityForumScreen()
            else -> DiscoverList()
        }
    }
}

@Composable
private fun SquadFeed(onOpenActivity: (Long) -> Unit, onOpenSquadInbox: () -> Unit, openSquadLink: ((String) -> Unit)?) {
    val scope = rememberCoroutineScope()
    var feed by remember { mutableStateOf<GroupFeed?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retry by remember { mutableStateOf(0) }
    val posts = remember { mutableStateOf<List<FeedPost>>(emptyList()) }
    val text = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<String?>(null) }
    val sport = remember { mutableStateOf<String?>(null) }
    val posting = remember { mutableStateOf(false) }
    LaunchedEffect(retry) {
        val t = Session.token ?: return@LaunchedEffect
        feed = ApiClient.groupFeed(t)
        failed = feed == null
        // A post sent while this loaded is kept.
        posts.value = runCatching { ApiClient.feedPosts(t, 30) }.getOrNull()?.let { l -> posts.value.filter { p -> l.none { it.id == p.id } } + l } ?: posts.value
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (failed) item { LoadError(onRetry = { retry++ }) }
        feed?.let { f ->
            item {
                EllavioCard(Modifier.fillMaxWidth()) {
                    Column {
                        Text(f.group?.name ?: "Your squad", color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        f.group?.let { g -> Text("${g.memberCount} members" + (g.coachName?.let { " · coach $it" } ?: ""), color = ellavioTextMute, fontSize = 12.sp) }
                        f.myWeek?.let { w ->
                            Text("This week: ${w.runs} runs · ${"%.1f".format(w.km)} km · ${w.timeMin} min", color = ellavioTextDim, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        item {
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(),
                        placeholder = { Text("Share something with your squad") })
                    TextButton(
                        onClick = PostComposerSubmit(scope, posting, { p -> posts.value = listOf(p) + posts.value }, text, photo, sport),
                        enabled = !posting.value && text.value.isNotBlank(),
                    ) { Text(if (posting.value) "Posting…" else "Post", color = ellavioBlue, fontWeight = FontWeight.Bold) }
                }
            }
        }
        if (posts.value.isNotEmpty()) item { SectionLabel("Posts", color = ellavioCyan) }
        items(posts.value, key = { "p" + it.id }) { p ->
            PostCard(p) { id -> openSquadLink?.invoke("activity_detail/$id") ?: onOpenActivity(id) }
        }
        item { SectionLabel("Activities", color = ellavioCyan) }
        val acts = feed?.feed.orEmpty()
        if (feed != null && acts.isEmpty()) item {
            Text("No squad activities this week yet. Follow athletes to see their runs here.", color = ellavioTextMute, fontSize = 14.sp)
        }
        items(acts, key = { it.activityId }) { item ->
            FeedCard(item,
                onOpen = { SquadSelection.item = item; onOpenActivity(item.activityId) },
                onComments = { SquadSelection.item = item; onOpenSquadInbox() })
        }
    }
}

@Composable
private fun FeedCard(item: GroupFeedItem, onOpen: () -> Unit, onComments: () -> Unit) {
    val scope = rememberCoroutineScope()
    val mine = remember(item.activityId) { mutableStateOf(item.myKudo) }
    val kudos = remember(item.activityId) { mutableStateOf(item.kudosCount) }
    EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Initials(item.athleteInitials)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(if (item.isMe) "You" else item.athleteName, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(Dates.ddmmyyyy(item.date), color = ellavioTextMute, fontSize = 11.sp)
                }
            }
            Text(item.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            Text("${"%.2f".format(item.distanceKm)} km · ${item.durationMin.toInt()} min" + (item.pace?.let { " · $it" } ?: ""),
                color = ellavioTextDim, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Your own activity takes no kudos from you; the count still shows.
                if (item.isMe) Text("Kudos · ${kudos.value}", color = ellavioTextMute, fontSize = 12.sp)
                else TextButton(onClick = FeedCardKudosClick(scope, mine, kudos, item)) {
                    Text((if (mine.value) "Kudos given · " else "Give kudos · ") + kudos.value, color = if (mine.value) ellavioBlue else ellavioTextDim, fontSize = 12.sp)
                }
                TextButton(onClick = onComments) { Text("Comments · ${item.commentCount}", color = ellavioTextDim, fontSize = 12.sp) }
            }
        }
    }
}

@Composable
private fun PostCard(p: FeedPost, onOpenActivity: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    val mine = remember(p.id) { mutableStateOf(p.kudosByMe) }
    val count = remember(p.id) { mutableStateOf(p.kudosCount) }
    val open = remember(p.id) { mutableStateOf(false) }
    val comments = remember(p.id) { mutableStateOf<List<PostComment>>(emptyList()) }
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            Text("${p.authorName} · ${Dates.relative(p.createdAt)}", color = ellavioTextMute, fontSize = 11.sp)
            p.text?.let { Text(it, color = ellavioText, fontSize = 14.sp) }
            p.distanceKm?.let { km ->
                Text("${"%.2f".format(km)} km" + (p.pace?.let { " · $it" } ?: ""), color = ellavioBlue, fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = p.activityId != null) { p.activityId?.let(onOpenActivity) })
            }
            Row {
                TextButton(onClick = PostKudosClick(scope, mine, count, p)) {
                    Text("Kudos · ${count.value}", color = if (mine.value) ellavioBlue else ellavioTextDim, fontSize = 12.sp)
                }
                TextButton(onClick = CommentsToggleClick(scope, open, comments, p)) {
                    Text("Comments · ${p.commentCount}", color = ellavioTextDim, fontSize = 12.sp)
                }
            }
            if (open.value) comments.value.forEach { c ->
                Text("${c.authorName}: ${c.body}", color = ellavioTextDim, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}

@Composable
internal fun Initials(text: String) {
    Box(Modifier.size(34.dp).clip(RoundedCornerShape(50)).background(ellavioBlue.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
        Text(text, color = ellavioBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun DiscoverList() {
    val scope = rememberCoroutineScope()
    var people by remember { mutableStateOf<List<DiscoverAthlete>?>(null) }
    LaunchedEffect(Unit) {
        val t = Session.token ?: return@LaunchedEffect
        people = runCatching { ApiClient.discoverAthletes(t) }.getOrDefault(emptyList())
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (people?.isEmpty() == true) item { Text("No athletes to suggest right now.", color = ellavioTextMute, fontSize = 14.sp) }
        items(people.orEmpty(), key = { it.userId }) { a ->
            val following = remember(a.userId) { mutableStateOf(a.isFollowing) }
            AthleteRow(a.name, if (a.mutualCount > 0) "${a.mutualCount} mutual" else null, following.value) {
                // The flip shows at once; the toggle then takes the server's answer.
                val prev = following.value
                following.value = !prev
                scope.launch { DiscoverFollowToggle(prev, a, following)() }
            }
        }
    }
}
