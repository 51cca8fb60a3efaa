/*
 * Shows a scrollable list of upcoming races, fetched with the session token, where each card lets
 * the user mark attendance or open a registration link. RacesScreen owns the list state and loads
 * it in a LaunchedEffect keyed on reloadKey, so bumping that key from the error view starts a
 * fresh fetch. RaceCard draws one Race using the formatting helpers below and passes the join
 * callback down to GoingButton. A toggle updates the list at once, calls ApiClient.joinRace in a
 * coroutine and restores the old values if the call fails. joiningId allows one toggle in flight
 * at a time.
 */
package com.ellavio.aisri.ui.screens

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Race
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.Tag
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Maps a race badge key to an EllavioIcon name. Null or unknown keys fall back to "trophy", the
 * same icon the longer distances use.
 */
private fun raceIconFor(badgeKey: String?): String = when (badgeKey) {
    "10k", "5k" -> "pace"
    "half_marathon", "half", "marathon" -> "trophy"
    "coastal", "trail" -> "long"
    else -> "trophy"
}

/**
 * Only the first 10 characters are parsed, so a value with a time part after the date still parses
 * as a plain date. The output is weekday, day, short month and year in English whatever the device
 * locale. Null or blank input gives "", which RaceCard drops as a tag. Input that fails to parse
 * is returned unchanged.
 */
internal fun fmtRaceDate(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return runCatching {
        val d = LocalDate.parse(iso.take(10))
        d.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH))
    }.getOrDefault(iso)
}

/**
 * Null gives no tag. Zero or a negative count gives "This week", 1 gives "in 1 week", and 3 gives
 * "in 3 weeks".
 */
private fun weeksTag(weeks: Int?): String? {
    if (weeks == null) return null
    if (weeks <= 0) return "This week"
    return if (weeks == 1) "in 1 week" else "in $weeks weeks"
}

/** Upcoming-race calendar. Mark who's in from your squad, or open the
 *  organiser's registration link. */
@Composable
fun RacesScreen(onBack: () -> Unit) {
    // Null means no list has loaded yet. That is kept apart from an empty list, which shows the
    // empty-calendar message.
    var items by remember { mutableStateOf<List<Race>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf(false) }
    // Holds the id of the race whose join request is in flight. While it is set, onJoin ignores
    // taps on every card, not just this one.
    var joiningId by remember { mutableStateOf<String?>(null) }

    // The LoadError retry increments this value, which restarts the LaunchedEffect below.
    var reloadKey by remember { mutableStateOf(0) }
    LaunchedEffect(reloadKey) {
        loading = true; error = false
        // With no session token, the error view shows and no request is made.
        val token = Session.token ?: run { error = true; loading = false; return@LaunchedEffect }
        // On failure, items keeps its previous value and only the error flag is raised.
        runCatching { ApiClient.races(token) }
            .onSuccess { items = it }
            .onFailure { error = true }
        loading = false
    }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar(title = "Races", onBack = onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Upcoming races near you. Mark the ones you're running so your squad knows who's on the start line.",
                color = ellavioTextMute,
                fontSize = 13.sp,
            )

            // The full-screen loading and error views appear only while items is null. Once a list
            // exists it stays on screen.
            if (loading && items == null) {
                Spacer(Modifier.height(12.dp))
                Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
            } else if (error && items == null) {
                Spacer(Modifier.height(24.dp))
                LoadError({ reloadKey++ }, "Couldn't load races.", Modifier.fillMaxWidth())
            } else if (items.isNullOrEmpty()) {
                Spacer(Modifier.height(24.dp))
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    EllavioIcon("trophy", size = 36.dp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "No races on the calendar yet — check back soon.",
                        color = ellavioTextMute,
                        fontSize = 14.sp,
                    )
                }
            } else {
                // The earlier branches handled null and empty, so items holds at least one race
                // here.
                items!!.forEach { race ->
                    RaceCard(
                        race = race,
                        joining = joiningId == race.id,
                        onJoin = {
                            if (joiningId != null) return@RaceCard
                            val token = Session.token ?: return@RaceCard
                            // Optimistic flip + count nudge.
                            val prevGoing = race.goingByMe
                            val nextCount = (race.goingCount + if (prevGoing) -1 else 1).coerceAtLeast(0)
                            items = items?.map {
                                // Flips goingByMe and moves the count by one before the server
                                // answers. For example, a count of 4 with the user not going
                                // becomes 5. If the user was going and the count is 0,
                                // coerceAtLeast keeps it at 0 instead of -1.
                                if (it.id == race.id) it.copy(goingByMe = !prevGoing, goingCount = nextCount) else it
                            }
                            joiningId = race.id
                            scope.launch {
                                // race is the snapshot from before the toggle, so a failure puts
                                // back both the old flag and the original goingCount. joiningId is
                                // cleared on success and on failure, which re-enables the buttons.
                                runCatching { ApiClient.joinRace(token, race.id) }
                                    .onFailure {
                                        items = items?.map {
                                            if (it.id == race.id) it.copy(goingByMe = prevGoing, goingCount = race.goingCount) else it
                                        }
                                    }
                                joiningId = null
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun RaceCard(race: Race, joining: Boolean, onJoin: () -> Unit) {
    // Read during composition so the Register click handler can start an activity.
    val ctx = LocalContext.current
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ellavioOrange.copy(alpha = 0.16f))
                        .border(1.dp, ellavioOrange.copy(alpha = 0.35f), RoundedCornerShape(50)),
                    contentAlignment = Alignment.Center,
                ) {
                    EllavioIcon(raceIconFor(race.badgeKey), size = 24.dp)
                }
                Spacer(Modifier.size(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(race.title, color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                    Spacer(Modifier.height(4.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only non-blank values become tags, so a missing date, distance or city
                        // leaves no empty chip.
                        listOfNotNull(
                            fmtRaceDate(race.raceDate).takeIf { it.isNotBlank() },
                            race.distanceLabel.takeIf { it.isNotBlank() },
                            race.city?.takeIf { it.isNotBlank() },
                        ).forEach { Tag(it, ellavioTextMute, ellavioTextMute.copy(alpha = 0.14f)) }
                    }
                    if (!race.description.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(race.description, color = ellavioTextMute, fontSize = 12.sp, maxLines = 2)
                    }
                }
                // The weeks-until tag sits at the right edge of the header row, and only when
                // weeksUntil is non-null.
                weeksTag(race.weeksUntil)?.let {
                    Spacer(Modifier.size(8.dp))
                    Tag(it, ellavioCyan, ellavioCyan.copy(alpha = 0.14f))
                }
            }

            Spacer(Modifier.height(10.dp))
            // A positive squad count replaces the overall count. For example, squadGoingCount 0
            // with goingCount 5 shows "5 going". The optimistic update changes goingCount, not
            // squadGoingCount, so the squad line does not move on toggle.
            if (race.squadGoingCount > 0) {
                Text(
                    "${race.squadGoingCount} from your squad going",
                    color = ellavioCyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                Text("${race.goingCount} going", color = ellavioTextMute, fontSize = 12.sp)
            }

            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                GoingButton(going = race.goingByMe, joining = joining, onJoin = onJoin)
                // The Register link shows only when a non-blank URL is present.
                if (!race.registrationUrl.isNullOrBlank()) {
                    Text(
                        "Register",
                        color = ellavioCyan,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable {
                            // startActivity throws when no installed app handles the intent, and
                            // runCatching swallows that so the tap does nothing instead of
                            // crashing.
                            runCatching {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(race.registrationUrl)))
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun GoingButton(going: Boolean, joining: Boolean, onJoin: () -> Unit) {
    if (going) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(if (joining) ellavioOrange.copy(alpha = 0.6f) else ellavioOrange)
                .clickable(enabled = !joining, onClick = onJoin)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                if (joining) "…" else "Going ✓",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    } else {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .border(1.dp, ellavioOrange, RoundedCornerShape(50))
                .clickable(enabled = !joining, onClick = onJoin)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                if (joining) "…" else "I'm going",
                color = ellavioOrange,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
