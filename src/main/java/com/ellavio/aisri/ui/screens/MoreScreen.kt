/*
 * Builds a scrollable hub screen of app features as tappable rows, grouped under labelled
 * sections, where each tap hands a route string to the caller's onNavigate. MoreScreen lists fixed
 * sections, then adds a coach section when the session mode is "coach" and a diagnostics section
 * once a profile lookup reports an admin role. Section draws each row as a tinted icon tile, a
 * label and a chevron, with inset dividers between rows. Preferences holds one switch whose value
 * is written to both local state and Session.weekStartsMonday.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Leaderboard
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioNavy
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioPurple
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

/**
 * The "More" / all-features hub, grouped into sections. Coaches get an extra
 * dedicated section. Uses linear lists so each group reads as one scannable list.
 */
@Composable
fun MoreScreen(onBack: () -> Unit, onNavigate: (String) -> Unit) {
    // The comparison is exact and case-sensitive, so a mode of "Coach" would not show the coach
    // section.
    val isCoach = Session.mode == "coach"
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("All features", onBack)
        // weight(1f) gives this column the height left under the top bar, which bounds
        // verticalScroll so only the feature list scrolls and the bar stays fixed.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Each Section call draws its own 12dp top spacer and label, so the gap between groups
            // is that spacer plus the column's 2dp spacing.
            Section("Training", listOf(
                Feat("Running form", "running_form", Icons.Filled.DirectionsRun, ellavioCyan),
                Feat("Segments", "segments", Icons.Filled.Route, ellavioGreen),
            ), onNavigate)
            Section("Plan", listOf(
                Feat("Calendar", "calendar", Icons.Filled.CalendarMonth, ellavioBlue),
                Feat("Race goal", "goal_setup", Icons.Filled.Flag, ellavioOrange),
            ), onNavigate)
            Section("Community", listOf(
                Feat("Rankings", "leaderboard", Icons.Filled.Leaderboard, ellavioOrange),
                Feat("Challenges", "challenges", Icons.Filled.MilitaryTech, ellavioPurple),
                Feat("Squad", "group", Icons.Filled.Groups, ellavioBlue),
            ), onNavigate)
            Section("Settings", listOf(
                Feat("Connected apps", "integrations", Icons.Filled.Link, ellavioGreen),
                Feat("Import a run", "upload", Icons.Filled.UploadFile, ellavioBlue),
            ), onNavigate)
            // Preferences comes before the role-dependent blocks, so the coach and diagnostics
            // sections always appear below it.
            Preferences()
            if (isCoach) {
                Section("Coach", listOf(
                    Feat("Inbox", "coach_inbox", Icons.Filled.Inbox, ellavioBlue),
                    Feat("Athletes", "coach_athletes", Icons.Filled.Group, ellavioGreen),
                    Feat("Risk alerts", "coach_alerts", Icons.Filled.Warning, ellavioRed),
                    Feat("Assign a plan", "coach_plan_upload", Icons.AutoMirrored.Filled.Assignment, ellavioBlue),
                ), onNavigate)
            }

            // Founder-only diagnostics: shown only when the profile role is "admin".
            var isAdmin by remember { mutableStateOf(false) }
            // Keyed on Unit, the effect runs once while this composable stays in composition; a
            // token that appears later does not re-run it.
            LaunchedEffect(Unit) {
                // With no token the lookup is skipped and isAdmin stays false.
                val t = Session.token ?: return@LaunchedEffect
                // Any exception from the profile call is caught by runCatching and turned into
                // false; the role match ignores case, so "Admin" also counts.
                isAdmin = runCatching { ApiClient.profile(t).role.equals("admin", true) }.getOrDefault(false)
            }
            // isAdmin starts false, so this section can appear only after the lookup finishes,
            // once the screen is already showing.
            if (isAdmin) {
                Section("Diagnostics (founder only)", listOf(
                    Feat("Watch test: planned workout (experimental)", "watch_test", Icons.Filled.Watch, ellavioOrange),
                ), onNavigate)
            }
            // The trailing spacer keeps the last row clear of the bottom edge when the list is
            // scrolled to the end.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Each Feat supplies label, route, icon and tint, and the whole row width forwards f.route
 * unchanged to onNavigate. An empty list draws only the label and its spacers.
 */
@Composable
private fun Section(title: String, feats: List<Feat>, onNavigate: (String) -> Unit) {
    Spacer(Modifier.height(12.dp))
    SectionLabel(title, color = ellavioCyan)
    Spacer(Modifier.height(4.dp))
    feats.forEachIndexed { i, f ->
        Row(
            Modifier.fillMaxWidth().clickable { onNavigate(f.route) }.padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tile background is the feature tint at 14% alpha, and the glyph uses the full
            // tint. The icon has no content description because the label text beside it names the
            // row.
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(11.dp))
                    .background(f.tint.copy(0.14f)),
                contentAlignment = Alignment.Center
            ) { Icon(f.icon, null, Modifier.size(21.dp), tint = f.tint) }
            Spacer(Modifier.size(14.dp))
            // weight(1f) lets the label take all the free width, which pushes the chevron to the
            // trailing edge.
            Text(f.label, color = ellavioText, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                Modifier.size(20.dp), tint = ellavioTextMute)
        }
        // Dividers go only between rows. For three feats, indices 0 and 1 get one and index 2 gets
        // none.
        if (i < feats.size - 1) {
            // padding comes before background, so the line is drawn from 52dp inward, which is the
            // 38dp tile plus the 14dp spacer. This lines the divider up with the label text.
            Box(Modifier.fillMaxWidth().height(1.dp).padding(start = 52.dp).background(ellavioNavy))
        }
    }
}

@Composable
private fun Preferences() {
    Spacer(Modifier.height(12.dp))
    SectionLabel("Preferences", color = ellavioCyan)
    Spacer(Modifier.height(4.dp))
    // The value is read from Session only when first remembered, so a change made elsewhere to
    // Session.weekStartsMonday while this screen is shown is not picked up.
    var mon by remember { mutableStateOf(Session.weekStartsMonday) }
    EllavioCard(Modifier.fillMaxWidth(), padding = PaddingValues(14.dp)) { Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(11.dp))
                .background(ellavioCyan.copy(0.14f)), contentAlignment = Alignment.Center
        ) { Icon(Icons.Filled.CalendarMonth, null, Modifier.size(21.dp), tint = ellavioCyan) }
        Spacer(Modifier.size(14.dp))
        Column(Modifier.weight(1f)) {
            Text("Week starts on Monday", color = ellavioText, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold)
            // The subtitle reads the local state, so it changes as soon as the switch is toggled.
            Text(if (mon) "Calendar weeks run Mon–Sun" else "Calendar weeks run Sun–Sat",
                color = ellavioTextMute, fontSize = 12.sp)
        }
        // Setting mon causes a recomposition that updates the subtitle, and writing to Session
        // stores the choice for any code that reads it.
        Switch(checked = mon, onCheckedChange = { mon = it; Session.weekStartsMonday = it })
    } }
}
