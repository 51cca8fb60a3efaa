package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityCommentItem
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch

/** The squad feed item picked in [SquadSelection], with its kudos and comments. */
@Composable
fun SquadActivityScreen(onBack: () -> Unit) {
    val item = SquadSelection.item
    val scope = rememberCoroutineScope()
    val comments = remember { mutableStateOf<List<ActivityCommentItem>>(emptyList()) }
    val newC = remember { mutableStateOf("") }
    var kudos by remember { mutableStateOf(item?.kudosCount ?: 0) }
    var myKudo by remember { mutableStateOf(item?.myKudo ?: false) }
    LaunchedEffect(item) {
        val t = Session.token ?: return@LaunchedEffect
        val s = item?.let { runCatching { ApiClient.activitySocial(t, it.activityId) }.getOrNull() } ?: return@LaunchedEffect
        // A comment sent while this loaded is kept.
        kudos = s.kudosCount; myKudo = s.myKudo; comments.value = s.comments + comments.value.filter { c -> s.comments.none { it.id == c.id } }
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(item?.name ?: "Activity", onBack)
        if (item == null) {
            Text("Pick an activity in the squad feed.", color = ellavioTextMute, fontSize = 14.sp, modifier = Modifier.padding(18.dp))
            return@Column
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    Text(if (item.isMe) "You" else item.athleteName, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(Dates.ddmmyyyy(item.date), color = ellavioTextMute, fontSize = 12.sp)
                    Text("${"%.2f".format(item.distanceKm)} km · ${item.durationMin.toInt()} min" + (item.pace?.let { " · $it" } ?: "") +
                        (item.avgHr?.let { " · ${it.toInt()} bpm" } ?: ""), color = ellavioTextDim, fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Kudos · $kudos", color = ellavioTextDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Kudos can be given once, and never to your own activity.
                        if (!item.isMe && !myKudo) TextButton(onClick = {
                            myKudo = true; kudos += 1
                            scope.launch { giveSquadKudos(item) }
                        }) { Text("Give kudos", color = ellavioBlue, fontWeight = FontWeight.Bold) }
                    }
                }
            }
            SectionLabel("Comments", color = ellavioCyan)
            if (comments.value.isEmpty()) Text("No comments yet.", color = ellavioTextMute, fontSize = 13.sp)
            comments.value.forEach { c ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${c.authorName} · ${Dates.relative(c.createdAt)}", color = ellavioTextMute, fontSize = 11.sp)
                            Text(c.body, color = ellavioText, fontSize = 14.sp)
                        }
                        if (c.isMine) TextButton(onClick = DeleteSquadComment(scope, comments, c, item)) {
                            Text("Delete", color = ellavioRed, fontSize = 12.sp)
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newC.value, NewCommentChange(newC), Modifier.weight(1f), placeholder = { Text("Add a comment") })
                TextButton(onClick = {
                    val body = newC.value.trim()
                    val t = Session.token
                    if (body.isNotEmpty() && t != null) scope.launch {
                        runCatching { ApiClient.postActivityComment(t, item.activityId, body) }.getOrNull()?.let {
                            comments.value = comments.value + it; newC.value = ""
                        }
                    }
                }) { Text("Send", color = ellavioBlue, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
