/*
 * Loads the drill catalogue and shows one card for each drill whose id, name or category matches
 * the key it is given. ExerciseScreen owns the fetch state: the drill list, a loaded flag and a
 * retry counter. From these it picks one of four views: loading, error with retry, empty, or the
 * cards. Each ExerciseCard owns its own media state, loading still frames from ExerciseMedia and
 * cycling them, or drawing ExerciseAnimation when there are none. Bumping the retry counter
 * relaunches the fetch effect.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.ExerciseMedia
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.Drill
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.delay

/**
 * Demonstrates the exercises for [muscleId]: a drill id or name shows that exercise, a focus
 * area (drill category) shows all of its exercises. Each has its demonstration and how-to steps.
 */
@Composable
fun ExerciseScreen(muscleId: String?, onBack: () -> Unit) {
    // Null means no fetch has succeeded yet; a failed refetch keeps whatever list was already
    // here.
    val drills = remember { mutableStateOf<List<Drill>?>(null) }
    // Tells "still fetching" apart from "fetch finished but failed" while the drill list is still
    // null.
    val loaded = remember { mutableStateOf(false) }
    // Only used as the effect key: each increment from the error view relaunches the fetch.
    val retry = remember { mutableStateOf(0) }
    LaunchedEffect(retry.value) {
        // Without a session token the effect returns before setting loaded, so the loading text
        // stays on screen.
        val token = Session.token ?: return@LaunchedEffect
        loaded.value = false
        // runCatching swallows the failure and leaves the drill list unchanged; if it is still
        // null, the when below shows the error view.
        runCatching { drills.value = ApiClient.drills(token) }
        loaded.value = true
    }
    val key = muscleId ?: ""
    // A drill matches by exact id, case-insensitive name or exact category. So a category key
    // returns every drill in that area, and a name key in any letter case returns that one drill.
    // This stays null while the drill list is null.
    val shown = drills.value?.filter { it.id == key || it.name.equals(key, ignoreCase = true) || it.category == key }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        // The title uses the drill's name only when exactly one drill matches; otherwise it comes
        // from categoryTitle, e.g. "running_form" → "Running form". A missing key gives
        // "Exercise", and this title also shows while loading.
        DetailTopBar(shown?.singleOrNull()?.name ?: categoryTitle(key.ifEmpty { "Exercise" }), onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            when {
                // The branches are checked in order, so a null list is "loading" until the fetch
                // finishes and becomes the error view afterwards.
                shown == null && !loaded.value -> Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                shown == null -> LoadError({ retry.value++ }, "Couldn't load the exercise.")
                shown.isEmpty() -> Text("No demonstration for this exercise yet.", color = ellavioTextMute, fontSize = 14.sp)
                else -> shown.forEach { ExerciseCard(it) }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * One card per drill: name, sets × reps, a 200 dp demonstration, an optional cue and numbered
 * how-to steps.
 */
@Composable
private fun ExerciseCard(d: Drill) {
    // Still frames where the exercise has a picture folder; otherwise the drawn animation.
    val frames = remember(d.name) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Both remembers are keyed on the drill name, so the frames and the index reset when the card
    // is reused for another drill.
    val frame = remember(d.name) { mutableStateOf(0) }
    LaunchedEffect(d.name) {
        // folderFor returns null when the drill has no picture folder, and that becomes an empty
        // list, which selects the drawn animation below.
        frames.value = ExerciseMedia.folderFor(d.name)?.let { ExerciseMedia.frames(it) } ?: emptyList()
        // Advances the frame every 900 ms and wraps with modulo, e.g. 3 frames show 0, 1, 2, 0.
        // With 0 or 1 frames the loop never runs, and delay ends it when the effect is cancelled.
        while (frames.value.size > 1) { delay(900); frame.value = (frame.value + 1) % frames.value.size }
    }
    EllavioCard(Modifier.fillMaxWidth()) {
        Column {
            Text(d.name, color = ellavioText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("${d.sets} × ${d.repsText}", color = ellavioTextDim, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            // The still image and the animation share this modifier, so either one gets the same
            // size and the accessibility description; that is why the Image's own description is
            // null.
            val demo = Modifier.fillMaxWidth().height(200.dp).semantics { contentDescription = "${d.name} demonstration" }
            // getOrNull yields null for an empty frame list, so the elvis falls through to the
            // animation chosen by moveFor.
            frames.value.getOrNull(frame.value)?.let { Image(it, null, demo) }
                ?: ExerciseAnimation(moveFor(d), ellavioCyan, demo)
            // A blank cue hides both the text and its spacer.
            if (d.cue.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(d.cue, color = ellavioBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            if (d.howTo.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                SectionLabel("How to", color = ellavioCyan)
                // Steps are shown numbered from 1, using the list index plus one.
                d.howTo.forEachIndexed { i, step ->
                    Row(Modifier.padding(top = 6.dp)) {
                        Text("${i + 1}.", color = ellavioTextMute, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text(step, color = ellavioTextDim, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
