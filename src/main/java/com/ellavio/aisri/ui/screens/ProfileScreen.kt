package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.UserProfile
import com.ellavio.aisri.ui.components.AppVersionRow
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.ReportCardSheet
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.EllavioThemeState
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch

/**
 * The "You" tab: the profile header with followers and following, stats and bio, a menu of
 * destinations, preferences (units, theme, week start, coach mode), and sign-out / delete account.
 */
@Composable
fun ProfileScreen(onLogout: () -> Unit, openActivityArchive: () -> Unit, openRoute: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    val bio = remember { mutableStateOf("") }
    val bioNote = remember { mutableStateOf<String?>(null) }
    val showUnits = remember { mutableStateOf(false) }
    val showReportCard = remember { mutableStateOf(false) }
    val showDeleteAccount = remember { mutableStateOf(false) }
    val deletingAccount = remember { mutableStateOf(false) }
    val deleteAccountError = remember { mutableStateOf("") }
    val toggles = remember { mutableStateMapOf<String, Boolean>() }
    // Loaded each time the tab shows, so counts changed on the follow lists are current on return.
    LaunchedEffect(Unit) {
        val t = Session.token ?: return@LaunchedEffect
        runCatching { ApiClient.profile(t) }.onSuccess { profile.value = it; bio.value = it.bio.orEmpty() }
    }
    val p = profile.value
    Column(Modifier.fillMaxSize().ellavioBg().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Initials(p?.displayName?.split(" ")?.mapNotNull { it.firstOrNull()?.uppercase() }?.take(2)?.joinToString("") ?: "")
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(p?.displayName ?: "You", color = ellavioText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                p?.let { Text(listOfNotNull(it.role, it.runningLevel).joinToString(" · "), color = ellavioTextMute, fontSize = 12.sp) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            Text("${p?.followersCount ?: 0} followers", color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = NavigateToFollowers(p?.id, openRoute)))
            Text("${p?.followingCount ?: 0} following", color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = NavigateToFollowing(p?.id, openRoute)))
        }
        p?.stats?.let { s ->
            EllavioCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Stat("%.1f km".format(s.thisYearKm), "This year")
                    Stat("%.1f km".format(s.lifetimeKm), "Lifetime")
                    Stat("${s.totalActivities}", "Activities")
                }
            }
        }
        EllavioCard(Modifier.fillMaxWidth()) {
            Column {
                OutlinedTextField(bio.value, { bio.value = it; bioNote.value = null }, Modifier.fillMaxWidth(), label = { Text("Bio") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    bioNote.value?.let { Text(it, color = ellavioTextMute, fontSize = 12.sp, modifier = Modifier.weight(1f)) } ?: Spacer(Modifier.weight(1f))
                    TextButton(onClick = {
                        Session.token?.let { t -> scope.launch {
                            val ok = runCatching { ApiClient.updateProfile(t, bio.value.trim(), null) }.getOrDefault(false)
                            bioNote.value = if (ok) "Bio saved" else "Couldn't save your bio — try again."
                        } }
                    }) { Text("Save bio", color = ellavioBlue, fontWeight = FontWeight.Bold) }
                }
            }
        }

        SectionLabel("Your training", color = ellavioCyan)
        MenuRow("Activities", OpenActivities(openActivityArchive))
        MenuRow("Calendar", NavigateToCalendar(openRoute))
        MenuRow("Records", NavigateToRecords(openRoute))
        MenuRow("Progress", NavigateToProgress(openRoute))
        MenuRow("Form & zones", NavigateToFormZones(openRoute))
        MenuRow("3-month review", NavigateToReview(openRoute))
        MenuRow("Race goal", NavigateToRaceGoal(openRoute))
        MenuRow("Workout library", NavigateToWorkoutLibrary(openRoute))
        MenuRow("Coach Kura", NavigateToKuraChat(openRoute))
        MenuRow("Inbox", NavigateToInbox(openRoute))
        if (Session.mode == "coach") MenuRow("Coach inbox", NavigateToCoachInbox(openRoute))
        MenuRow("Connected apps", NavigateToIntegrations(openRoute))
        MenuRow("All features", NavigateToMore(openRoute))

        SectionLabel("Settings", color = ellavioCyan)
        MenuRow("Units · metric (km)", ShowUnitsSetter(showUnits))
        MenuRow("Report card", ShowReportCardAction(showReportCard))
        MenuRow("Gear", ShowGearToast(ctx))
        MenuRow("Help", OpenHelpPage(this, ctx))
        // Local switches: each applies its setting as it flips; the map keeps what the rows show.
        val prefs = listOf(
            Triple("dark", "Dark theme", EllavioThemeState.dark),
            Triple("week_mon", "Week starts on Monday", Session.weekStartsMonday),
        ) + if (p?.role == "coach" || p?.role == "admin") listOf(Triple("coach", "Coach mode", Session.mode == "coach")) else emptyList()
        prefs.forEach { pref ->
            SwitchRow(pref.second, toggles[pref.first] ?: pref.third) { on ->
                TriplePreferenceToggle(toggles, pref)(on)
                when (pref.first) {
                    "dark" -> if (on != EllavioThemeState.dark) EllavioThemeState.flip()
                    "week_mon" -> Session.weekStartsMonday = on
                    // The tab scaffold reads the mode when it is built, so "main" is opened anew.
                    "coach" -> { Session.setMode(if (on) "coach" else "athlete"); openRoute("main") }
                }
            }
        }
        AppVersionRow()
        TextButton(onClick = onLogout) { Text("Log out", color = ellavioBlue, fontWeight = FontWeight.Bold) }
        TextButton(onClick = ShowDeleteAccountAction(showDeleteAccount)) { Text("Delete account", color = ellavioRed) }
        Spacer(Modifier.height(12.dp))
    }

    if (showUnits.value) UnitsDialog(DismissUnitsDialogAction { showUnits.value = false })
    if (showReportCard.value) ReportCardSheet(onDismiss = { showReportCard.value = false })
    if (showDeleteAccount.value) AlertDialog(
        onDismissRequest = { if (!deletingAccount.value) showDeleteAccount.value = false },
        confirmButton = {
            TextButton(enabled = !deletingAccount.value, onClick = {
                Session.token?.let { tok ->
                    deletingAccount.value = true
                    deleteAccountError.value = ""
                    scope.launch { ProfileDeleteAccountTask(tok, deletingAccount, ctx, onLogout, showDeleteAccount, deleteAccountError)(this) }
                }
            }) { Text(if (deletingAccount.value) "Deleting…" else "Delete forever", color = ellavioRed) }
        },
        dismissButton = { TextButton(onClick = { showDeleteAccount.value = false }, enabled = !deletingAccount.value) { Text("Cancel") } },
        title = { Text("Delete your account?") },
        text = {
            Column {
                Text("Your profile, activities and posts are removed for good.")
                if (deleteAccountError.value.isNotEmpty()) Text(deleteAccountError.value, color = ellavioRed)
            }
        },
        containerColor = ellavioSurface, titleContentColor = ellavioText, textContentColor = ellavioTextDim,
    )
}

@Composable
private fun Stat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = ellavioTextMute, fontSize = 11.sp)
    }
}

@Composable
private fun ColumnScope.MenuRow(label: String, onClick: () -> Unit) {
    Text(label, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp))
}

@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = onChange)
    }
}

/** The app measures in metric units; the dialog says which. */
@Composable
private fun UnitsDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("Units") },
        text = { Text("Distances are shown in kilometres, paces in min/km, elevation in metres and heart rate in bpm.") },
        containerColor = ellavioSurface, titleContentColor = ellavioText, textContentColor = ellavioTextDim,
    )
}
