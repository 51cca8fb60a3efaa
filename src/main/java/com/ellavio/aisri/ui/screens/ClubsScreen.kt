/*
 * The coach's clubs tab: a single load fetches the group feed and the community ranking, then
 * shows the clubs as cards and the ranking as rows. clubs stays null until the feed call returns,
 * and rankings stays null if its request fails.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.ClubInfo
import com.ellavio.aisri.data.api.CommunityRankings
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** The coach's Rankings tab: the clubs (squads) the account belongs to and the community ranking. */
@Composable
fun ClubsScreen() {
    var clubs by remember { mutableStateOf<List<ClubInfo>?>(null) }
    var rankings by remember { mutableStateOf<CommunityRankings?>(null) }
    // The Unit key runs this once each time the screen enters composition.
    LaunchedEffect(Unit) {
        val t = Session.token ?: return@LaunchedEffect
        // The feed can be null, and then clubs becomes an empty list. distinctBy keeps the first
        // copy, so a squad that is also listed among the clubs appears only once, at the top.
        val f = ApiClient.groupFeed(t)
        // The account's own squad comes first, then the other clubs it is in.
        clubs = (listOfNotNull(f?.group) + f?.clubs.orEmpty()).distinctBy { it.id }
        // A failed ranking request leaves rankings null, so the section label below shows with no
        // rows.
        rankings = runCatching { ApiClient.communityRankings(t, "weekly_km") }.getOrNull()
    }
    Column(Modifier.fillMaxSize().ellavioBg().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Clubs", color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The message shows only after a load that found no clubs, not while clubs is still null.
        if (clubs?.isEmpty() == true) Text("No clubs yet. Athletes who join your squad make it a club.", color = ellavioTextMute, fontSize = 14.sp)
        clubs.orEmpty().forEach { c ->
            EllavioCard(Modifier.fillMaxWidth()) {
                Column {
                    Text(c.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${c.memberCount} members" + (c.coachName?.let { " · coach $it" } ?: ""), color = ellavioTextMute, fontSize = 12.sp)
                }
            }
        }
        SectionLabel("Community ranking · km this week", color = ellavioCyan)
        rankings?.entries?.forEach { e ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text("${e.rank}", color = ellavioTextMute, fontSize = 14.sp, modifier = Modifier.width(28.dp))
                Text(e.name, color = if (e.isMe) ellavioBlue else ellavioText, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The distance is printed unformatted, and a missing value reads "0.0 km".
                Text("${e.weeklyKm ?: 0.0} km", color = ellavioText, fontSize = 14.sp)
            }
        }
    }
}
