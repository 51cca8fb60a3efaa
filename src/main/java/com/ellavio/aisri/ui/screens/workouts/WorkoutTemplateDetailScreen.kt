/*
 * Loads one workout template by id and shows its sport, level, description, intensity profile,
 * tags, use count and read-only steps, with a top-bar menu and dialogs for picking a date,
 * confirming deletion and sending to a watch service. The composable keeps all its state in
 * remembered MutableState values and hands them to action objects and to the helper functions
 * below. Those helpers set busy or sending while a server call runs in the given scope, clear it
 * when the call returns, and report the result in a toast. The template reloads when the id
 * changes, when Retry bumps reload, or when WorkoutLibRefresh.token changes, which copyToMine and
 * delete increment after they succeed. Each helper returns at once, without a call or a toast,
 * when there is no session token.
 */
package com.ellavio.aisri.ui.screens.workouts

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.ellavio.aisri.data.api.WorkoutTemplate
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One template: its steps, profile, tags and estimates, with copy, calendar, edit, delete and send. */
@Composable
fun WorkoutTemplateDetailScreen(id: String, onBack: () -> Unit, onEdit: (String) -> Unit, onOpenRoute: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last template that loaded, and keeps it after a later failed reload, so the screen
    // goes on showing it.
    val t = remember { mutableStateOf<WorkoutTemplate?>(null) }
    // LOADING until the first success, READY after it, and ERROR when there is no token or the
    // first load fails.
    val phase = remember { mutableStateOf(DetailPhase.LOADING) }
    // Only a key for the effect below: incrementing it restarts the effect and refetches.
    val reload = remember { mutableIntStateOf(0) }
    // True while a copy, schedule or delete call runs; it shows a small spinner beside the level
    // badge.
    val busy = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val pickDate = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val sendOpen = remember { mutableStateOf(false) }
    // Holds the device name while a send is in flight and null otherwise; any non-null value
    // switches the button and dialog text to "Sending…".
    val sending = remember { mutableStateOf<String?>(null) }
    // Used as an effect key, so a different value at a recomposition restarts the load below.
    val refreshTick = WorkoutLibRefresh.token   // a save in the builder shows here again

    LaunchedEffect(id, reload.intValue, refreshTick) {
        // With no token the call is skipped and the error shows; Retry sets LOADING and bumps
        // reload, so this check runs again.
        val token = Session.token ?: run { phase.value = DetailPhase.ERROR; return@LaunchedEffect }
        // Any exception lands in onFailure; if a template is already shown, the failure is ignored
        // and phase is left as it was, so only a failed first load shows the error.
        runCatching { ApiClient.getWorkout(token, id) }
            .onSuccess { t.value = it; phase.value = DetailPhase.READY }
            .onFailure { if (t.value == null) phase.value = DetailPhase.ERROR }
    }

    Column(Modifier.fillMaxSize().ellavioBg()) {
        // The title reads "Workout" until the template has loaded.
        DetailTopBar(t.value?.name ?: "Workout", onBack = onBack, end = {
            Box {
                Icon(Icons.Filled.MoreVert, "More", Modifier.size(24.dp).clickable(onClick = OpenMenuAction(menuOpen)), tint = ellavioText)
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = CloseMenuAction(menuOpen)) {
                    // The menu gets pickDate and confirmDelete, the same flags that open the date
                    // and delete dialogs at the end of this function.
                    with(TemplateMenuContent(onEdit, id, t, menuOpen, scope, busy, onOpenRoute, ctx, pickDate, confirmDelete)) { invoke() }
                }
            }
        })
        // Copied into a local so the branches below can smart-cast it to non-null.
        val w = t.value
        // Error is checked first, then the spinner while no template is loaded, and the content
        // otherwise.
        when {
            phase.value == DetailPhase.ERROR -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Retry sets LOADING before bumping reload, so the when falls through to the
                // spinner while the effect runs again.
                LoadError({ phase.value = DetailPhase.LOADING; reload.intValue++ }, "Couldn't load this workout.")
            }
            w == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = ellavioCyan) }
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(sportLabel(w.sport), color = ellavioTextDim, fontSize = 13.sp)
                    LevelBadge(w.level)
                    if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), color = ellavioCyan, strokeWidth = 2.dp)
                }
                w.description?.let { Text(it, color = ellavioText, fontSize = 14.sp) }
                // When tripleLine gives a blank string, no line is drawn at all.
                tripleLine(w).takeIf { it.isNotBlank() }?.let { Text(it, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                // With no server profile, the bar draws one estimated from the steps; official
                // templates use blue and the others cyan.
                IntensityProfileBar(w.profile.ifEmpty { estimateLocally(w.steps).profile }, Modifier.fillMaxWidth(), height = 40.dp,
                    color = if (w.isOfficial) ellavioBlue else ellavioCyan)
                if (w.targetTags.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { w.targetTags.forEach { SmallTag(tagLabel(it)) } }
                if (w.timesUsed > 0) MutedLine("Used ${w.timesUsed} times")
                SectionLabel("STEPS")
                w.steps.forEach { s -> BuilderStepCard(s, editable = false, onEdit = EmptyAction) }
                Spacer(Modifier.height(6.dp))
                // The button only opens the send dialog; its label reads "Sending…" while sending
                // holds a device.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ellavioBlue)
                        .clickable { sendOpen.value = true }.padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(sending.value?.let { "Sending…" } ?: "Send to watch", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (pickDate.value) {
        // The state is remembered inside the if, so it is dropped when the dialog closes and each
        // opening starts with a fresh picker.
        val state = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = ClosePickDateAction(pickDate),
            confirmButton = { TextButton(onClick = DatePickConfirm(state, pickDate, scope, busy, id, ctx)) { Text("Add") } },
            dismissButton = { TextButton(onClick = ClosePickDateAction(pickDate)) { Text("Cancel") } },
        ) { DatePicker(state) }
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = DismissDeleteAction(confirmDelete),
            title = { Text("Delete this workout?") },
            text = { Text("It is removed from your library. Sessions already on your calendar stay.") },
            confirmButton = { TextButton(onClick = ConfirmDeleteAction(confirmDelete, scope, busy, id, onBack, ctx)) { Text("Delete", color = Color.Red) } },
            dismissButton = { TextButton(onClick = DismissDeleteAction(confirmDelete)) { Text("Cancel") } },
        )
    }
    // Both service buttons sit in the confirm slot, and each passes its own device string to send.
    if (sendOpen.value) {
        AlertDialog(
            onDismissRequest = { sendOpen.value = false },
            title = { Text("Send to watch") },
            text = { Text(if (sending.value != null) "Sending…" else "Pick the watch service to send this workout to.") },
            confirmButton = {
                TextButton(onClick = SendGarminAction(scope, sending, id, ctx, sendOpen)) { Text("Garmin") }
                TextButton(onClick = SendSuuntoAction(scope, sending, id, ctx, sendOpen)) { Text("Suunto") }
            },
            dismissButton = { TextButton(onClick = { sendOpen.value = false }) { Text("Cancel") } },
        )
    }
}

private fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()

/** Copies the template into the user's own library, then opens the copy. */
internal fun copyToMine(scope: CoroutineScope, busy: MutableState<Boolean>, onOpenCopy: (String) -> Unit, id: String, ctx: Context) {
    val token = Session.token ?: return
    busy.value = true
    scope.launch {
        // Any exception from the call becomes null, so every failure ends in the same toast.
        val copy = runCatching { ApiClient.copyWorkout(token, id) }.getOrNull()
        // Busy is cleared before the result is checked, so the spinner stops on both paths.
        busy.value = false
        if (copy == null) { toast(ctx, "Couldn't copy this workout."); return@launch }
        // Bumping the token reloads anything keyed on it, such as this screen's effect, before the
        // copy opens.
        WorkoutLibRefresh.token++
        toast(ctx, "Copied to My workouts")
        onOpenCopy(copy.id)
    }
}

/** Puts the template on the plan day [dateIso]. */
internal fun CoroutineScope.scheduleTemplate(busy: MutableState<Boolean>, id: String, ctx: Context, dateIso: String) {
    val token = Session.token ?: return
    busy.value = true
    launch {
        // The call returns a Boolean, so success and failure are told apart only by ok.
        val ok = ApiClient.scheduleWorkout(token, id, dateIso)
        busy.value = false
        // The toast repeats the picked date in the same ISO form the call was given.
        toast(ctx, if (ok) "Added to your calendar on $dateIso" else "Couldn't add it to your calendar.")
    }
}

/** Deletes the user's own template and leaves the screen. */
internal fun delete(scope: CoroutineScope, busy: MutableState<Boolean>, id: String, onBack: () -> Unit, ctx: Context) {
    val token = Session.token ?: return
    busy.value = true
    scope.launch {
        val ok = ApiClient.deleteWorkout(token, id)
        busy.value = false
        // On failure the screen stays open, and the token is neither bumped nor is onBack called.
        if (!ok) { toast(ctx, "Couldn't delete this workout."); return@launch }
        // The token is bumped before onBack, so screens keyed on it refetch without the deleted
        // template.
        WorkoutLibRefresh.token++
        onBack()
    }
}

/** Sends the template to the watch service [device] ("garmin" or "suunto"). */
internal fun send(scope: CoroutineScope, sending: MutableState<String?>, id: String, ctx: Context, sendOpen: MutableState<Boolean>, device: String) {
    val token = Session.token ?: return
    // Setting the device name here makes the button and dialog text read "Sending…" until the call
    // returns.
    sending.value = device
    scope.launch {
        val r = runCatching { ApiClient.sendWorkout(token, id, device) }
        sending.value = null
        // The dialog closes whatever the outcome, and the toast then reports it.
        sendOpen.value = false
        val res = r.getOrNull()
        // An exception shows its message, or the default if it has none; ok shows e.g. "Sent to
        // Garmin" for "garmin"; otherwise the server's message, then its reason, then the default.
        toast(ctx, when {
            res == null -> r.exceptionOrNull()?.message ?: "Couldn't send this workout."
            res.ok -> "Sent to ${device.replaceFirstChar { it.uppercase() }}"
            else -> res.message ?: res.reason ?: "Couldn't send this workout."
        })
    }
}
