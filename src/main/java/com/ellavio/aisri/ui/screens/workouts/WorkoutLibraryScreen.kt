/*
 * Renders a browsable workout library: filter state held in this screen drives a LaunchedEffect
 * that fetches templates from ApiClient, which may first deliver a cached list through onCached
 * and then a full one. The fetched list is narrowed locally by the search text and, in the mine
 * scope, by a run/strength sub-tab before it is shown. A phase value chooses between a spinner, a
 * retryable error and the list. The effect keeps a stale list on screen when a refresh for the
 * same filters fails. The private composables below supply the two-way scope switch, the dropdown
 * filter pills and the empty-list card.
 */
package com.ellavio.aisri.ui.screens.workouts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.WorkoutTemplate
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

/**
 * Each pair is the sort key passed to listWorkouts and the label shown on the Sort chip; the chip
 * can only pick from these keys, so the lookup by key further down always finds one.
 */
private val SORTS = listOf("newest" to "Newest", "shortest" to "Shortest", "hardest" to "Hardest")

/**
 * Holds all filter and load state itself and leaves navigation to the three callbacks, with onOpen
 * receiving the chosen template's id.
 */
@Composable
fun WorkoutLibraryScreen(onBack: () -> Unit, onOpen: (String) -> Unit, onCreate: () -> Unit) {
    // Either "official" or "mine"; changing it re-runs the load, and level is dropped from both
    // the request and the filter row unless this is "official".
    var scope by remember { mutableStateOf("official") }
    var sport by remember { mutableStateOf<String?>(null) }
    var level by remember { mutableStateOf<String?>(null) }
    var target by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableStateOf("newest") }
    // Sub-tab key for My workouts; it survives a scope switch but is ignored while scope is not
    // "mine".
    var subTab by remember { mutableStateOf("all") }
    var searchOpen by remember { mutableStateOf(false) }
    // Search text filters the fetched list locally and never reaches the request, which always
    // passes q = null.
    var query by remember { mutableStateOf("") }

    var phase by remember { mutableStateOf(LibPhase.LOADING) }
    var items by remember { mutableStateOf(listOf<WorkoutTemplate>()) }
    // Bumped by the error view's retry to re-run the load with unchanged filters.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Filter key of the list currently held in items, used to tell a failed refresh of the same
    // filters from a failed load of new ones.
    var loadedFor by remember { mutableStateOf<List<String?>?>(null) }
    val refreshTick = com.ellavio.aisri.ui.screens.workouts.WorkoutLibRefresh.token   // a new value re-runs the load below

    // Restarts, cancelling any load in flight, whenever a filter, the retry counter or the refresh
    // token changes. A chosen level stays set after switching to "mine"; it is simply not sent
    // there.
    LaunchedEffect(scope, sport, level, target, sort, reloadKey, refreshTick) {
        // Without a session token nothing is requested and the error view shows; its retry can
        // only get further once a token exists.
        val token = Session.token ?: run { phase = LibPhase.ERROR; return@LaunchedEffect }
        // Built with the same level rule as the request, so "mine" with a level chosen gives the
        // same key as "mine" with no level.
        val key = listOf(scope, sport, if (scope == "official") level else null, target, sort)
        // The spinner appears only when there is nothing to keep on screen; with a list already
        // loaded, the refetch runs behind it.
        if (items.isEmpty()) phase = LibPhase.LOADING
        // Any failure becomes null here; the old list is kept only when it is non-empty and was
        // fetched for the same filters.
        val fresh = runCatching {
            ApiClient.listWorkouts(
                token, scope = scope, sport = sport,
                // level only applies to the official library
                level = if (scope == "official") level else null,
                target = target, q = null, sort = sort,
                onCached = { partial -> items = partial; phase = LibPhase.READY; loadedFor = key },
            )
        }.getOrNull()
        // A full result replaces whatever partial list onCached delivered.
        if (fresh != null) { items = fresh; phase = LibPhase.READY; loadedFor = key }
        else if (items.isEmpty() || loadedFor != key) phase = LibPhase.ERROR   // keep stale list on a background refresh failure
    }

    // My-workouts sub-tabs group by sport.
    val shown = remember(items, query, scope, subTab) {
        // Example: in "mine" with sub-tab "run" and query "hill", a template is kept only if
        // isRunSport accepts its sport and its name or one of its target tags contains "hill",
        // ignoring case.
        items.filter { w ->
            val qOk = query.isBlank() ||
                w.name.contains(query, ignoreCase = true) ||
                w.targetTags.any { it.contains(query, ignoreCase = true) }
            val tabOk = when {
                scope != "mine" -> true
                subTab == "run" -> isRunSport(w.sport)
                subTab == "strength" -> isStrengthSport(w.sport)
                else -> true
            }
            qOk && tabOk
        }
    }

    // The outer Box lets the create button float over the bottom-right corner of the column.
    Box(Modifier.fillMaxSize().ellavioBg()) {
        Column(Modifier.fillMaxSize()) {
            DetailTopBar(
                "Workout library", onBack = onBack,
                end = {
                    Icon(
                        if (searchOpen) Icons.Filled.Close else Icons.Filled.Search, "Search",
                        Modifier.size(24.dp).clickable {
                            // Closing search also clears the query, so a hidden query never keeps
                            // filtering the list.
                            searchOpen = !searchOpen
                            if (!searchOpen) query = ""
                        },
                        tint = ellavioText,
                    )
                },
            )
            Column(
                Modifier.padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (searchOpen) {
                    // Input is capped at 40 characters.
                    OutlinedTextField(
                        value = query, onValueChange = { query = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search workouts") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = ellavioText, unfocusedTextColor = ellavioText,
                            focusedContainerColor = ellavioSurfaceAlt, unfocusedContainerColor = ellavioSurfaceAlt,
                            focusedBorderColor = ellavioBlue, unfocusedBorderColor = ellavioOutline,
                            cursorColor = ellavioBlue,
                        ),
                    )
                }
                Segmented(scope) { scope = it }
                // Filter row (Sport · Target · Level · Sort); scrolls horizontally.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip shows the selected option's label, or its own title when nothing
                    // is chosen; picking the title entry sets the filter back to null.
                    FilterChip("Sport", sport?.let { sportLabel(it) }, SPORTS, { sport = it })
                    FilterChip("Target", target?.let { tagLabel(it) }, TARGET_TAGS, { target = it })
                    if (scope == "official") {
                        // Level is offered only for the official library, matching the request
                        // rule in the effect.
                        FilterChip("Level", levelLabel(level), LEVELS, { level = it })
                    }
                    // Sort can't be cleared, so it is never highlighted, and the null fallback to
                    // "newest" keeps sort a valid key.
                    FilterChip(
                        "Sort", SORTS.first { it.first == sort }.second, SORTS,
                        { sort = it ?: "newest" }, clearable = false,
                    )
                }
                // Sub-tabs appear only in "mine", where they narrow the shown list by sport.
                if (scope == "mine") {
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        listOf("all" to "All", "run" to "Run", "strength" to "Strength").forEach { (key, label) ->
                            val on = subTab == key
                            Column(
                                Modifier.clickable { subTab = key },
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    label, color = if (on) ellavioText else ellavioTextMute,
                                    fontSize = 13.sp, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                                )
                                Spacer(Modifier.height(4.dp))
                                // Underline marking the selected sub-tab; unselected tabs keep a
                                // transparent bar so the labels don't shift.
                                Box(
                                    Modifier.width(26.dp).height(2.dp).clip(RoundedCornerShape(2.dp))
                                        .background(if (on) ellavioBlue else Color.Transparent),
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            when (phase) {
                LibPhase.LOADING ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = ellavioCyan)
                    }
                LibPhase.ERROR ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Retry bumps reloadKey, which re-runs the load with the current filters.
                        LoadError({ reloadKey++ }, "Couldn't load the workout library.")
                    }
                LibPhase.READY -> {
                    // The 96 dp bottom padding lets the last card scroll clear of the floating
                    // create button, which ends 74 dp above the bottom edge.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 18.dp, top = 0.dp, end = 18.dp, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (shown.isEmpty()) {
                            // When the fetch itself returned nothing, the message follows the
                            // scope. When only the local search or sub-tab emptied the list, the
                            // filter message is shown even in "mine". Example: three own workouts,
                            // none matching the query, give "Nothing matches these filters".
                            item { EmptyState(if (items.isEmpty()) scope else "official", onCreate) }
                        }
                        // Template ids serve as item keys, so they must be unique within the shown
                        // list.
                        items(shown, key = { it.id }) { w -> WorkoutCard(w) { onOpen(w.id) } }
                    }
                }
                else -> {}
            }
        }
        // FAB — new custom workout.
        Box(
            Modifier
                .align(Alignment.BottomEnd).padding(20.dp)
                .size(54.dp)
                .shadow(8.dp, CircleShape, spotColor = ellavioBlue.copy(alpha = 0.5f))
                .clip(CircleShape).background(ellavioBlue)
                .clickable { onCreate() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Add, "Create workout", Modifier.size(26.dp), tint = Color.White)
        }
    }
}

/**
 * Two equal-width options, official and mine. The selected one gets the surface fill and a bold
 * label, and a tap only reports its key, leaving the state change to the caller.
 */
@Composable
private fun Segmented(selected: String, onPick: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(ellavioSurfaceAlt).border(1.dp, ellavioOutline, RoundedCornerShape(12.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        listOf(
            "official" to "Official",
            "mine" to "My workouts",
        ).forEach { (key, label) ->
            val on = selected == key
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) ellavioSurface else Color.Transparent)
                    .clickable { onPick(key) }.padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) ellavioText else ellavioTextMute, fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}

/** A filter pill with a dropdown of options. */
@Composable
private fun FilterChip(
    label: String,
    value: String?,
    options: List<Pair<String, String>>,
    onPick: (String?) -> Unit,
    clearable: Boolean = true,
) {
    // Each chip keeps its own menu-open state, reset to false by every pick or dismissal.
    var open by remember { mutableStateOf(false) }
    // A non-clearable chip is never drawn as active, even when it has a value.
    val active = value != null && clearable
    Box { // the DropdownMenu anchors to this Box
        Row(
            Modifier.clip(RoundedCornerShape(999.dp))
                .background(if (active) ellavioBlue.copy(alpha = 0.12f) else ellavioSurfaceAlt)
                .border(1.dp, if (active) ellavioBlue else ellavioOutline, RoundedCornerShape(999.dp))
                .clickable { open = true }
                .padding(start = 12.dp, top = 7.dp, end = 8.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                value ?: label,
                color = if (active) ellavioBlue else ellavioTextDim,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            Icon(
                Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp),
                tint = if (active) ellavioBlue else ellavioTextMute,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The extra first entry carries the chip's title and reports null, which the caller
            // treats as clearing that filter.
            if (clearable) {
                DropdownMenuItem(text = { Text(label) }, onClick = { onPick(null); open = false })
            }
            options.forEach { (key, text) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { onPick(key); open = false })
            }
        }
    }
}

/**
 * The text depends only on whether scope is "mine"; any other value gets the filter hint. Only
 * "mine" adds a button, which calls the same onCreate as the floating button.
 */
@Composable
private fun EmptyState(scope: String, onCreate: () -> Unit) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                if (scope == "mine") "No workouts of your own yet" else "Nothing matches these filters",
                color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                if (scope == "mine")
                    "Build one from scratch, or open an official workout and copy it to My workouts."
                else "Try clearing a filter, or build your own with +.",
                color = ellavioTextMute, fontSize = 12.5.sp, textAlign = TextAlign.Center,
            )
            if (scope == "mine") {
                Spacer(Modifier.height(12.dp))
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp)).background(ellavioBlue)
                        .clickable { onCreate() }.padding(horizontal = 18.dp, vertical = 10.dp),
                ) { Text("Create a workout", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
