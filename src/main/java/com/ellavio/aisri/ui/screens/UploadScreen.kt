/*
 * Lets the user pick a file with the system content picker, reads its bytes and display name off
 * the main thread, and sends them to ApiClient.uploadActivity along with the session token and the
 * athlete id fetched earlier. A refresh counter keys the LaunchedEffect that loads the profile id
 * and the eight most recent activities, so a successful upload bumps it and the list reloads.
 * While an upload runs, the busy flag disables the tap area, and result holds the success flag and
 * message shown in the status card.
 */
package com.ellavio.aisri.ui.screens

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Dates
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ActivityItem
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Screen for uploading an activity file and listing recent activities
@Composable
fun UploadScreen(onBack: () -> Unit) {
	val ctx=LocalContext.current; val scope=rememberCoroutineScope()
	var athleteId by remember{mutableStateOf<String?>(null)}
	var recent by remember{mutableStateOf<List<ActivityItem>>(emptyList())}
	var busy by remember{mutableStateOf(false)}; var result by remember{mutableStateOf<Pair<Boolean,String>?>(null)}
	// refresh is only a trigger: its value never matters, but each change restarts the effect
	// below.
	var refresh by remember{mutableStateOf(0)}
	// Runs on first composition and again whenever refresh changes, and does nothing without a
	// token. Each call is caught on its own, so a failed profile fetch still lets the list load.
	// Any failure leaves the earlier value in place.
	LaunchedEffect(refresh) {
		val tok = Session.token ?: return@LaunchedEffect
		try { athleteId = ApiClient.profile(tok).id } catch (_: Throwable) {}
		try { recent = ApiClient.activitiesList(tok, 8) } catch (_: Throwable) {}
	}
	val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
		if (uri == null) return@rememberLauncherForActivityResult
		val tok = Session.token ?: return@rememberLauncherForActivityResult
		// Clearing result hides the previous status card while the new upload runs.
		busy = true; result = null
		scope.launch {
			val (bytes, name) = withContext(Dispatchers.IO) {
				// Asks the content provider for DISPLAY_NAME. A null cursor, a missing column, an
				// empty cursor or any exception all fall back to the name "activity".
				val name = runCatching { ctx.contentResolver.query(uri, null, null, null, null)?.use { c -> val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (i >= 0 && c.moveToFirst()) c.getString(i) else null } }.getOrNull() ?: "activity"
				// Reads the whole file into memory. Any failure gives null bytes, which the next
				// step reports as an unreadable file.
				val bytes = runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
				bytes to name
			}
			// uploadActivity returns the (ok, message) pair that is shown directly. If the profile
			// fetch has not succeeded, the id sent falls back to an empty string.
			result = if (bytes == null) Pair(false, "Couldn't read the file.") else ApiClient.uploadActivity(tok, athleteId ?: "", bytes, name)
			// Only a success bumps refresh, which restarts the effect and reloads the recent
			// activities.
			busy = false; if (result?.first == true) refresh++
		}
	}
	Column(Modifier.fillMaxSize().ellavioBg()) {
		DetailTopBar("Upload activity", onBack)
		Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
			verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
			Box(
				Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
					.background(ellavioSurfaceAlt)
					.border(1.dp, if (busy) ellavioOutline else ellavioOrange, RoundedCornerShape(20.dp))
					.clickable(enabled = !busy) { picker.launch("*/*") }
					.padding(vertical = 34.dp), contentAlignment = Alignment.Center) {
				Column(horizontalAlignment = Alignment.CenterHorizontally) {
					EllavioIcon("run", Modifier, 44.dp)
					Spacer(Modifier.height(10.dp))
					Text(if (busy) "Uploading…" else "Tap to choose a file", color = if (busy) ellavioText else ellavioOrange,
						fontSize = 16.sp, fontWeight = FontWeight.Bold)
					Text("Garmin .FIT keeps cadence & dynamics", color = ellavioTextDim, fontSize = 12.sp)
				}
			}
			result?.let { (ok, msg) ->
				EllavioCard(Modifier.fillMaxWidth()) { Row(verticalAlignment = Alignment.CenterVertically) {
					// A success shows a green check, and a failure shows the upload icon in red.
					Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.CloudUpload, null, modifier = Modifier.size(20.dp),
						tint = if (ok) ellavioGreen else ellavioRed); Spacer(Modifier.size(10.dp))
					Text(msg, color = if (ok) ellavioGreen else ellavioRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
				} }
			}
			EllavioCard(Modifier.fillMaxWidth()) {  }
			SectionLabel("Recent activities", null, ellavioCyan)
			// An empty list covers both having no activities and a failed load, because the effect
			// swallows errors.
			if (recent.isNotEmpty()) {
				for (a in recent) { EllavioCard(Modifier.fillMaxWidth()) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
					EllavioIcon("run", Modifier, 32.dp); Spacer(Modifier.size(12.dp))
					Column(Modifier.weight(1f)) { Text(a.name, color = ellavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
						// For example, a distanceKm of 5.234 prints as "5.2 km" using the default
						// locale's decimal mark. The pace and its separator are added only when
						// pace is non-null.
						Text("${Dates.ddmmyyyy(a.date)} · ${"%.1f".format(a.distanceKm)} km" + (a.pace?.let { " · $it" } ?: ""), color = ellavioTextDim, fontSize = 12.sp)
					}
				} } }
			} else Text("No activities yet — upload a file above.", color = ellavioTextMute, fontSize = 13.sp)
			Spacer(Modifier.height(8.dp))
		}
	}
}
