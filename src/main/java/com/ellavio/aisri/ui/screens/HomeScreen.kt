/*
 * Builds the home dashboard as one scrolling column whose cards read from a set of remembered
 * state holders. A lifecycle observer bumps a refresh counter on each resume. The launched effect
 * keyed on that counter starts every loader in parallel, each writing into its own holder, so
 * cards fill in independently as results arrive. Private composables render the session, readiness
 * and week cards, and the formatters choiceSub and fmt turn plan numbers into short labels. Every
 * navigation target arrives as a callback, defaulting to a shared no-op object or an empty lambda.
 */
package com.ellavio.aisri.ui.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityItem
import com.ellavio.aisri.data.api.AisriReport
import com.ellavio.aisri.data.api.Challenge
import com.ellavio.aisri.data.api.HomeMetrics
import com.ellavio.aisri.data.api.TodayChoice
import com.ellavio.aisri.data.api.TodayPayload
import com.ellavio.aisri.data.api.UserProfile
import com.ellavio.aisri.data.api.WeekDay
import com.ellavio.aisri.ui.components.AppUpdateBanner
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioGreenText
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioTrack
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Today: the recommended session and its alternatives, readiness, this week's volume, AISRI, the
 * active challenge, the unread count and shortcuts. Everything reloads each time the screen resumes,
 * so a check-in or an opened inbox shows on return.
 */
@Composable
fun HomeScreen(
    onSyncGarmin: () -> Unit = HomeSyncGarminNoOp,
    onSyncHealth: () -> Unit = HomeSyncHealthNoOp,
    onOpenAiCoach: () -> Unit = HomeOpenAiCoachNoOp,
    onOpenPlan: () -> Unit = {},
    onOpenGym: () -> Unit = HomeOpenGymNoOp,
    onOpenMuscleWeek: () -> Unit = HomeOpenMuscleWeekNoOp,
    onOpenLogHrv: () -> Unit = HomeOpenLogHrvNoOp,
    onOpenActivity: (Long) -> Unit = HomeOpenActivityNoOp,
    onOpenNotifications: () -> Unit = HomeOpenNotificationsNoOp,
    onOpenHistory: () -> Unit = HomeOpenHistoryNoOp,
    onOpenPlanTab: () -> Unit = HomeOpenPlanTabNoOp,
    onOpenRecords: () -> Unit = HomeOpenRecordsNoOp,
    onOpenSquad: () -> Unit = HomeOpenSquadNoOp,
    onOpenRaces: () -> Unit = HomeOpenRacesNoOp,
    onOpenSquadBadge: () -> Unit = HomeOpenSquadBadgeNoOp,
    onOpenStreak: () -> Unit = HomeOpenStreakNoOp,
    onOpenChallenges: () -> Unit = HomeOpenChallengesNoOp,
    onOpenLeaderboard: () -> Unit = HomeOpenLeaderboardNoOp,
    onOpenRaceGoal: () -> Unit = HomeOpenRaceGoalNoOp,
    onOpenProgress: () -> Unit = {},
    onOpenCoach: () -> Unit = {},
    onOpenIntegrations: () -> Unit = {},
    onOpenAisri: () -> Unit = {},
) {
    // Null until the first load writes it; TodayCard shows "Loading…" for null.
    val today = remember { mutableStateOf<TodayPayload?>(null) }
    val health = remember { mutableStateOf<HomeMetrics?>(null) }
    // Drives the bell badge and its spoken description; 0 hides the badge.
    val inboxUnread = remember { mutableStateOf(0) }
    // Readiness score and word from the latest check-in; both null means no check-in, and
    // ReadinessCard shows "—" with "No check-in".
    val recovery = remember { mutableStateOf<Pair<Int?, String?>>(null to null) }
    val week = remember { mutableStateOf<List<WeekDay>>(emptyList()) }
    // Filled by a different loadWeek overload than the day list, so the totals and the dots can
    // arrive at different times.
    val weekKm = remember { mutableStateOf(0.0) }
    val weekRuns = remember { mutableStateOf(0) }
    val aisri = remember { mutableStateOf<AisriReport?>(null) }
    val challenge = remember { mutableStateOf<Challenge?>(null) }
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    // Dates of runs already done this week; WeekCard compares only their first 10 characters, so
    // full timestamps also match.
    val doneDates = remember { mutableStateOf<Set<String>>(emptySet()) }
    val todayDone = remember { mutableStateOf<ActivityItem?>(null) }
    // Resume counter, used only as the effect key; its value has no meaning beyond changing.
    val refresh = remember { mutableStateOf(0) }

    // Refresh on every resume, including the first one.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed receives ON_RESUME on
        // registration, so the first visit also bumps the counter.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh.value++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must end with a dispose result; Compose runs it when lifecycleOwner changes
        // or the screen leaves composition.
        HomeScreenDisposable(lifecycleOwner, observer)
    }
    // Each new counter value cancels the running loads and starts them again from scratch.
    LaunchedEffect(refresh.value) {
        // Without a session token nothing loads, and every card keeps its empty or loading state.
        val tok = Session.token ?: return@LaunchedEffect
        // Reads the current value: while it is still 0 no resume has arrived yet, so loading waits
        // for the resume event.
        if (refresh.value == 0) return@LaunchedEffect
        // coroutineScope keeps all loaders inside this effect, so a new refresh cancels any that
        // are still in flight.
        coroutineScope {
            launch { loadToday(tok, today) }
            launch { loadHealth(tok, health) }
            launch { loadInboxUnread(tok, inboxUnread) }
            launch { loadRecovery(tok, recovery) }
            // Two overloads: this one fills the day list, and the next fills the km and run
            // totals.
            launch { loadWeek(tok, week) }
            launch { loadWeek(tok, weekKm, weekRuns) }
            launch { loadAisri(tok, aisri) }
            launch { loadChallenge(tok, challenge) }
            launch { loadProfile(tok, profile) }
            launch { loadActivities(tok, doneDates, todayDone) }
            // Only the update check is wrapped, so an error from it stays inside its own launch.
            launch { runCatching { refreshAppUpdate() } }
        }
    }

    Column(Modifier.fillMaxSize().ellavioBg().verticalScroll(rememberScrollState())
        .padding(horizontal = 18.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Header: greeting and the notification bell with its unread badge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Shows the weekday label from the payload, or "Today" until the payload arrives.
                Text(today.value?.let { Dates.weekday(it.weekday, it.date) } ?: "Today", color = ellavioTextMute, fontSize = 13.sp)
                // Greets by the first word of the display name, e.g. "Ana Lopes" gives "Hi, Ana";
                // a name with no space is used whole.
                Text(profile.value?.displayName?.let { "Hi, ${it.substringBefore(' ')}" } ?: "Today",
                    color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(50)).clickable(onClick = onOpenNotifications)
                .semantics { contentDescription = "Notifications, ${inboxUnread.value} unread" }, contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Notifications, null, tint = ellavioText, modifier = Modifier.size(26.dp))
                if (inboxUnread.value > 0) {
                    Box(Modifier.align(Alignment.TopEnd).size(18.dp).clip(RoundedCornerShape(50)).background(ellavioRed),
                        contentAlignment = Alignment.Center) {
                        // Caps the badge at two characters, e.g. 12 unread shows "9+".
                        Text(if (inboxUnread.value > 9) "9+" else "${inboxUnread.value}", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        AppUpdateBanner()

        // The session, readiness and week cards each take plain values, so they recompose only
        // when their own holders change.
        TodayCard(today.value, todayDone.value, onOpenPlan, onOpenPlanTab, onOpenActivity)
        ReadinessCard(recovery.value, health.value, onOpenLogHrv)
        WeekCard(week.value, doneDates.value, weekKm.value, weekRuns.value, onOpenHistory)

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // AISRI index and status.
            EllavioCard(Modifier.weight(1f).clickable(onClick = onOpenAisri)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) { EllavioIcon("aisri", size = 18.dp); Spacer(Modifier.size(6.dp)); SectionLabel("AISRI", color = ellavioCyan) }
                    Spacer(Modifier.height(6.dp))
                    // Shows "—" both before the report loads and when it has no index.
                    Text(aisri.value?.index?.toString() ?: "—", color = ellavioText, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    // Capitalises the first letter of the server status, e.g. "moderate" becomes
                    // "Moderate".
                    Text(aisri.value?.status?.replaceFirstChar { it.uppercase() } ?: "Not assessed", color = ellavioTextMute, fontSize = 12.sp)
                }
            }
            // Next step from active goals.
            EllavioCard(Modifier.weight(1f).clickable(onClick = onOpenChallenges)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) { EllavioIcon("trophy", size = 18.dp); Spacer(Modifier.size(6.dp)); SectionLabel("Challenge", color = ellavioCyan) }
                    Spacer(Modifier.height(6.dp))
                    val c = challenge.value
                    if (c == null) Text("Join a challenge →", color = ellavioBlue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    else {
                        // Drops a null emoji, so the title is not led by a stray space.
                        Text(listOfNotNull(c.badgeEmoji, c.title).joinToString(" "), color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                        // Whole numbers lose their decimals through fmt, e.g. 12.0 of 50.0 in km
                        // reads "12 / 50 km".
                        Text("%s / %s %s".format(fmt(c.myProgress), fmt(c.targetValue), c.unit), color = ellavioTextMute, fontSize = 12.sp)
                    }
                }
            }
        }

        SectionLabel("Shortcuts")
        // Seventeen label-and-callback pairs; their order here is their order on screen, three per
        // row.
        val shortcuts = listOf(
            "Coach Kura" to onOpenCoach, "Ask the coach" to onOpenAiCoach, "Sync health" to onSyncHealth,
            "Gym" to onOpenGym, "Muscle load" to onOpenMuscleWeek, "History" to onOpenHistory,
            "Records" to onOpenRecords, "Streak" to onOpenStreak, "Races" to onOpenRaces,
            "Challenges" to onOpenChallenges, "Leaderboard" to onOpenLeaderboard, "Race goal" to onOpenRaceGoal,
            "Progress" to onOpenProgress, "Squad" to onOpenSquad, "Squad badge" to onOpenSquadBadge,
            "Sync Garmin" to onSyncGarmin, "Connected apps" to onOpenIntegrations,
        )
        // Seventeen entries in rows of three give five full rows and a last row of two.
        shortcuts.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (label, go) ->
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(ellavioSurfaceAlt).clickable(onClick = go)
                        .padding(vertical = 12.dp, horizontal = 6.dp), contentAlignment = Alignment.Center) {
                        Text(label, color = ellavioText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
                // Pads a short last row with empty weighted slots so its tiles keep the width of
                // the full rows.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** The recommended session and its alternatives, and the run already done today. */
@Composable
private fun TodayCard(t: TodayPayload?, done: ActivityItem?, onOpenPlan: () -> Unit, onOpenPlanTab: () -> Unit, onOpenActivity: (Long) -> Unit) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            SectionLabel("Today's session", color = ellavioCyan)
            Spacer(Modifier.height(8.dp))
            val rec = t?.recommended
            // Order matters: a null payload means still loading, checked before hasPlan can be
            // read.
            when {
                t == null -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                // A payload without a plan, or with a plan but no recommended choice, sends the
                // user to set one up.
                !t.hasPlan || rec == null -> Text("No plan yet — set one up →", color = ellavioBlue, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable(onClick = onOpenPlanTab))
                else -> {
                    Column(Modifier.fillMaxWidth().clickable(onClick = onOpenPlan)) {
                        Text("${rec.emoji} ${rec.label}", color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(choiceSub(rec), color = ellavioTextDim, fontSize = 13.sp)
                        if (rec.reason.isNotBlank()) Text(rec.reason, color = ellavioTextMute, fontSize = 12.sp)
                    }
                    // Lists every other choice, matching by id; each alternative row opens the
                    // plan, not a specific choice.
                    val alts = t.choices.filter { it.id != rec.id }.map { AltOption("${it.emoji} ${it.label}", choiceSub(it), it) }
                    if (alts.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text("Or instead", color = ellavioTextMute, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        alts.forEach { a ->
                            Row(Modifier.fillMaxWidth().padding(top = 6.dp).clickable(onClick = onOpenPlan)) {
                                Text(a.title, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                Text(a.sub, color = ellavioTextMute, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
            // The day's longest run, once there is one.
            done?.let { a ->
                Spacer(Modifier.height(10.dp))
                // Distance is rounded to one decimal, e.g. 5.04 shows "5.0 km"; tapping passes the
                // activity id.
                Text("✓ Done today: " + a.name + " · %.1f km".format(a.distanceKm), color = ellavioGreenText, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onOpenActivity(a.id) })
            }
        }
    }
}

/**
 * Joins the parts that exist with " · ": a duration only when above 0, a km range only when both
 * bounds are present, and the zone. For example 45, 8.0, 10.5 and "Z2" give "45 min · 8–10.5 km ·
 * Z2"; when none exist, shortDesc is shown instead.
 */
private fun choiceSub(c: TodayChoice): String = listOfNotNull(
    c.durationMin.takeIf { it > 0 }?.let { "$it min" },
    if (c.kmLo != null && c.kmHi != null) "${fmt(c.kmLo)}–${fmt(c.kmHi)} km" else null,
    c.zone,
).joinToString(" · ").ifBlank { c.shortDesc }

/**
 * Drops the decimal for whole values and otherwise keeps one, e.g. 10.0 gives "10" and 10.26 gives
 * "10.3".
 */
private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toInt().toString() else "%.1f".format(v)

/** Readiness from the latest check-in, with the way to log this morning's. */
@Composable
private fun ReadinessCard(recovery: Pair<Int?, String?>, health: HomeMetrics?, onOpenLogHrv: () -> Unit) {
    // A missing score counts as 0 for the bar and colour, while the large number below still shows
    // "—".
    val score = recovery.first ?: 0
    val r = Readiness(recovery.second ?: "No check-in", score.coerceIn(0, 100) / 100f,
        when { score >= 70 -> ellavioGreen; score >= 45 -> ellavioOrange; score > 0 -> ellavioRed; else -> ellavioTextMute })
    EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onOpenLogHrv)) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EllavioIcon("readiness", size = 18.dp); Spacer(Modifier.size(6.dp)); SectionLabel("Readiness", color = ellavioCyan)
                Spacer(Modifier.weight(1f))
                Text("Morning check-in →", color = ellavioBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(recovery.first?.toString() ?: "—", color = r.color, fontSize = 32.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.size(8.dp))
                Text(r.word, color = ellavioTextDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
            }
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(ellavioTrack)) {
                // The inner bar takes the clamped fraction, so a score outside 0–100 cannot
                // overflow the track.
                Box(Modifier.fillMaxWidth(r.pct).height(6.dp).clip(RoundedCornerShape(3.dp)).background(r.color))
            }
            // The sleep line appears only when the metrics report data and hours are present.
            health?.sleep?.takeIf { it.hasData }?.hours?.let {
                Spacer(Modifier.height(6.dp))
                Text("Sleep %.1f h".format(it), color = ellavioTextMute, fontSize = 12.sp)
            }
        }
    }
}

/** This week's km and runs, and the plan's days with the ones already run. */
@Composable
private fun WeekCard(days: List<WeekDay>, doneDates: Set<String>, km: Double, runs: Int, onOpenHistory: () -> Unit) {
    EllavioCard(Modifier.fillMaxWidth().clickable(onClick = onOpenHistory)) {
        Column {
            SectionLabel("This week", color = ellavioCyan)
            Spacer(Modifier.height(6.dp))
            // Uses the singular only for exactly one run, e.g. "12.4 km · 3 runs".
            Text("%.1f km · %d %s".format(km, runs, if (runs == 1) "run" else "runs"), color = ellavioText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            if (days.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // The device's local date in ISO form, used to highlight today's column by prefix.
                val todayIso = LocalDate.now().toString()
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    days.forEach { d ->
                        val done = d.completed || d.date.take(10) in doneDates.map { it.take(10) }
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Uses the first letter of the English day name, e.g. MONDAY gives
                            // "M"; a date that does not parse gets an empty label.
                            Text(runCatching { LocalDate.parse(d.date.take(10)).dayOfWeek.name.take(1) }.getOrDefault(""),
                                color = if (d.date.startsWith(todayIso)) ellavioBlue else ellavioTextMute, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            // Green for done, track colour for a planned workout not yet run,
                            // transparent for a rest day.
                            Box(Modifier.size(10.dp).clip(RoundedCornerShape(50)).background(
                                when { done -> ellavioGreen; d.hasWorkout -> ellavioTrack; else -> Color.Transparent }))
                        }
                    }
                }
            }
        }
    }
}
