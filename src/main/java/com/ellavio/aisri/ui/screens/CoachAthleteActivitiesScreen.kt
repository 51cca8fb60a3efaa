/*
 * The coach's list of up to 25 recent activities for the athlete chosen in CoachAthleteSel. A
 * single load on first composition fills items, and the when block picks the loading, error, empty
 * or list state. Tapping a card passes that activity's id to onOpenActivity.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityItem
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim

/** The coach's list of the selected athlete's ([CoachAthleteSel]) recent activities. */
@Composable
fun CoachAthleteActivitiesScreen(onBack: () -> Unit, onOpenActivity: (Long) -> Unit) {
    var items by remember { mutableStateOf<List<ActivityItem>?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val token = Session.token
        val id = CoachAthleteSel.id
        // Without a token or a selected athlete the list becomes empty, which shows "No activities
        // yet." A failed request raises loadFailed and also leaves an empty list.
        items = if (token == null || id == null) emptyList()
        else runCatching { ApiClient.coachAthleteActivities(token, id, limit = 25) }
            .onFailure { loadFailed = true }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(title = "${CoachAthleteSel.name ?: "Athlete"} · Activities", onBack = onBack)
        val list = items
        // null is tested first so loading comes first. loadFailed is checked before isEmpty
        // because a failure also leaves an empty list.
        when {
            list == null -> Text("Loading…", color = ellavioTextDim, modifier = Modifier.padding(18.dp))
            loadFailed -> Text("Couldn't load activities.", color = ellavioTextDim, modifier = Modifier.padding(18.dp))
            list.isEmpty() -> Text("No activities yet.", color = ellavioTextDim, modifier = Modifier.padding(18.dp))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(list, key = { it.id }) { a ->
                    EllavioCard(Modifier.fillMaxWidth().clickable { onOpenActivity(a.id) }) {
                        Column {
                            Text(a.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            // 10.456 km over 52.8 min reads "10.46 km · 52 min", because toInt
                            // drops the fraction of a minute. The pace is added only when present.
                            Text(
                                "${a.date} · ${"%.2f".format(a.distanceKm)} km · ${a.durationMin.toInt()} min" +
                                    (a.pace?.let { " · $it" } ?: ""),
                                color = ellavioTextDim, fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
