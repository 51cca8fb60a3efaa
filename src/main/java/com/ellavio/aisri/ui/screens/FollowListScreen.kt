/*
 * Fetches either the followers of a user or the accounts it follows, and lists each one as an
 * AthleteRow with a follow toggle. The fetch effect is keyed on the user id, the mode and a retry
 * counter, so changing any of them refetches. Each row keeps its own follow state, seeded from the
 * server value and keyed by user id. Taps go to a FollowListClick built from the screen's
 * coroutine scope, that state and the row's reference. AthleteRow is internal and draws initials,
 * name, an optional subtitle and the button only when it is given a follow value.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.AthleteRef
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/**
 * The followers of [userId], or the accounts it follows ([mode] "following"), each with a
 * follow toggle. [ownerId] is the account whose list this is; its own row has no toggle.
 */
@Composable
fun FollowListScreen(userId: String, mode: String, ownerId: String, onBack: () -> Unit) {
    // The row click handlers launch their work in this scope, which is tied to this screen's
    // composition.
    val scope = rememberCoroutineScope()
    // Null until a fetch succeeds; a later failure leaves the last loaded list in place.
    var list by remember { mutableStateOf<List<AthleteRef>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableStateOf(0) }
    // Keying on attempt lets the error view's retry rerun the same fetch.
    LaunchedEffect(userId, mode, attempt) {
        // With no session token nothing is fetched and the error flag is not reset.
        val t = Session.token ?: return@LaunchedEffect
        // Clears any previous error so the retry view disappears while the new request runs.
        failed = false
        runCatching {
            // Any mode other than "following" loads followers.
            if (mode == "following") ApiClient.following(t, userId) else ApiClient.followers(t, userId)
        }.onSuccess { list = it }.onFailure { failed = true }
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(if (mode == "following") "Following" else "Followers", onBack)
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The error item is added independently of the list, so a failed reload shows the
            // error above the previously loaded rows.
            if (failed) item { LoadError({ attempt++ }, "Couldn't load this list.") }
            // The empty message needs a loaded, empty list; a null list shows neither this message
            // nor any rows.
            if (list?.isEmpty() == true) item {
                Text(if (mode == "following") "Not following anyone yet." else "No followers yet.", color = ellavioTextMute, fontSize = 14.sp)
            }
            // Keying items by user id keeps each row's remembered follow state attached to the
            // same athlete when the list changes.
            items(list.orEmpty(), key = { it.userId }) { ref ->
                val following = remember(ref.userId) { mutableStateOf(ref.isFollowing) }
                // takeIf turns the follow value into null for the owner's row, which makes
                // AthleteRow draw no button there.
                AthleteRow(ref.name, null, following.value.takeIf { ref.userId != ownerId }, FollowListClick(scope, following, ref))
            }
        }
    }
}

/** One athlete with an optional subtitle and, unless [following] is null, a Follow/Following button. */
@Composable
internal fun AthleteRow(name: String, subtitle: String?, following: Boolean?, onToggle: () -> Unit) {
    // The layout is: initials, then a weighted name column that takes the spare width, then the
    // optional button at the end.
    EllavioCard(Modifier.fillMaxWidth(), padding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Splits the name on single spaces, uppercases each part's first character and keeps
            // two. So "mary jane watson" → "MJ" and "Kip" → "K"; empty parts from double spaces
            // are dropped by mapNotNull.
            Initials(name.split(" ").mapNotNull { it.firstOrNull()?.uppercase() }.take(2).joinToString(""))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                subtitle?.let { Text(it, color = ellavioTextMute, fontSize = 12.sp) }
            }
            // When the value is true the button is an outlined, transparent "Following"; when
            // false it is a filled blue "Follow". Both call the same onToggle.
            following?.let { on ->
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) Color.Transparent else ellavioBlue)
                    .border(1.dp, if (on) ellavioOutline else ellavioBlue, RoundedCornerShape(10.dp))
                    .clickable(onClick = onToggle).padding(horizontal = 12.dp, vertical = 7.dp)) {
                    Text(if (on) "Following" else "Follow", color = if (on) ellavioTextDim else Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
