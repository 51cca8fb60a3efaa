/*
 * Builds the coach's roster list. A one-shot effect fetches the athletes with the session token
 * into local state. The LazyColumn then shows a count header and one card per athlete. Tapping a
 * card, or one of its three buttons, writes the athlete into CoachAthleteSel before pushing a root
 * route, because none of those routes carries an athlete argument.
 */
package com.ellavio.aisri.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.CoachAthlete
import com.ellavio.aisri.ui.screens.CoachAthleteCard
import com.ellavio.aisri.ui.screens.CoachAthleteSel
import com.ellavio.aisri.ui.screens.CoachHomeRosterAthleteLongPress
import com.ellavio.aisri.ui.screens.CoachHomeRosterNoContentType
import com.ellavio.aisri.ui.screens.RosterCountLabel
import com.ellavio.aisri.ui.theme.ellavioBg

/** Coach "Athletes" tab: the coach's roster; tapping an athlete opens their performance on rootNav. */
@Composable
internal fun athletesContent(rootNav: NavHostController) {
    // Held with remember, so the list lasts across recompositions but is fetched again whenever
    // this content re-enters composition.
    var athletes by remember { mutableStateOf<List<CoachAthlete>>(emptyList()) }
    LaunchedEffect(Unit) {
        // Without a token the effect ends at once and the roster stays empty.
        val token = Session.token ?: return@LaunchedEffect
        // A failed fetch leaves the roster empty.
        runCatching { athletes = ApiClient.coachAthletes(token) }
    }
    LazyColumn(
        Modifier.fillMaxSize().ellavioBg().padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { with(RosterCountLabel(athletes)) { CountLabel() } }
        // userId keys must be unique within the roster, because LazyColumn rejects duplicate keys;
        // they also keep each card's state tied to its athlete when the list changes.
        items(athletes, key = { it.userId }, contentType = CoachHomeRosterNoContentType) { a ->
            CoachAthleteCard(a, onLongClick = { CoachHomeRosterAthleteLongPress(a) }) {
                // The selection is written before navigate, so it is already in place when the
                // pushed screen composes.
                CoachAthleteSel.id = a.userId; CoachAthleteSel.name = a.name
                rootNav.navigate("athlete_performance")
            }
            // The athlete's calendar, paces and activities, which nothing else opens.
            FlowRow {
                // Each pair is a button label and its root route; for an athlete named N the
                // buttons read "Calendar · N", "Paces · N" and "Activities · N".
                listOf("Calendar" to "coach_athlete_calendar", "Paces" to "coach_athlete_paces",
                    "Activities" to "coach_athlete_activities").forEach { (label, route) ->
                    TextButton(onClick = {
                        CoachAthleteSel.id = a.userId; CoachAthleteSel.name = a.name
                        rootNav.navigate(route)
                    }) { Text("$label · ${a.name}") }
                }
            }
        }
    }
}
