/*
 * Edits the weekly distance and running level stored on the user's profile. On first composition
 * it reads the profile and fills both fields unless the user has already changed them. The text
 * field and the level chips write to state holders, and the Save button passes those holders to
 * saveTrainingPrefs in a coroutine.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.screens.workouts.LEVELS
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.launch

/** Training preferences: weekly volume and running level. */
@Composable
fun TrainingPrefsScreen(onBack: () -> Unit, onComplete: () -> Unit) {
    // Held as text for the field; empty means nothing has been typed or loaded yet, which is also
    // what lets the loaded value fill it.
    val mileage = remember { mutableStateOf("") }
    // Null until a level is picked or loaded, so the load can tell that the user has not chosen
    // one.
    val level = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs once per entry into composition; without a session both fields stay empty.
    LaunchedEffect(Unit) {
        val tok = Session.token ?: return@LaunchedEffect
        // Any failure of the profile call is swallowed, and the fields are left as they are.
        runCatching {
            // The mileage is shown as a whole number by truncation, so 42.7 km becomes "42".
            val p = ApiClient.profile(tok)
            // What was typed or picked while loading is kept.
            p.weeklyMileageKm?.let { if (mileage.value.isEmpty()) mileage.value = it.toInt().toString() }
            p.runningLevel?.let { if (level.value == null) level.value = it }
        }
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Training preferences", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel("Weekly volume", color = ellavioCyan)
            // The field's change handler is the action built around the mileage holder.
            PlanField(mileage.value, SetWeeklyMileageAction(mileage), "km per week", Modifier.fillMaxWidth())
            Text("The plan builds from this weekly distance.", color = ellavioTextMute, fontSize = 12.sp)

            SectionLabel("Running level", color = ellavioCyan)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each level chip is lit when its code equals the held level, and it gets an
                // action built from that code and the holder.
                LEVELS.forEach { (code, label) ->
                    PlanChip(label, level.value == code, SelectRunningLevelAction(code, level))
                }
            }

            PlanButton(if (saving.value) "Saving…" else "Save preferences", enabled = !saving.value) {
                // Disables the button and shows "Saving…" before the coroutine starts.
                saving.value = true
                // saveTrainingPrefs gets the holders rather than snapshots, so it reads whatever
                // they hold when it runs.
                scope.launch { saveTrainingPrefs(onComplete, mileage, level, saving) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
