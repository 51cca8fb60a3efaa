/*
 * Lets a coach pick a plan file with the system content picker and send its bytes to the server.
 * Choosing a file stores its URI and display name in remembered state. The upload button reads
 * that state, loads the file off the main thread and calls ApiClient.uploadPlan with the session
 * token. The result appears as a message card, and success also calls onUploaded; queryName
 * supplies the display name, with a fallback.
 */
package com.ellavio.aisri.ui.screens

import android.content.Context
import android.net.Uri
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioRed
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Coach: assign a training plan to athletes by uploading a structured .xlsx/.csv. */
@Composable
fun CoachPlanUploadScreen(onBack: () -> Unit, onUploaded: () -> Unit) {
    val context = LocalContext.current
    // Null until a file is chosen, and reset to null when the picker is cancelled; the upload
    // button is disabled while it is null.
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    // True while an upload runs; it disables the upload button and switches its label to
    // "Uploading…".
    var busy by remember { mutableStateOf(false) }
    // Result text for the last upload, or null to hide the result card.
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // GetContent hands back null when the user cancels, so cancelling clears the previous choice
    // and disables upload again; any old result message is dropped either way.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pickedUri = uri
        message = null
        // Stays null on cancel, so the picker box falls back to its "Tap to choose a file"
        // placeholder.
        fileName = uri?.let { queryName(context, it) }
    }

    Column(Modifier.fillMaxSize().ellavioBg(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        DetailTopBar("Assign a plan", onBack)
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                EllavioIcon("run", size = 18.dp); Spacer(Modifier.width(2.dp))
                EllavioIcon("strength", size = 18.dp); Spacer(Modifier.width(7.dp))
                SectionLabel("Assign a training plan", color = ellavioCyan)
            }
            Text("Upload a structured plan file (.xlsx / .csv) to assign to your athletes.",
                color = ellavioTextMute, fontSize = 13.sp)

            SectionLabel("Plan file")
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .border(1.dp, ellavioOutline, RoundedCornerShape(16.dp))
                    .background(ellavioSurfaceAlt)
                    .clickable { launcher.launch("*/*") }.padding(vertical = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.UploadFile, null, tint = ellavioBlue, modifier = Modifier.size(34.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(fileName ?: "Tap to choose a file",
                        color = if (fileName != null) ellavioText else ellavioTextDim,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // The card colour depends on the text prefix, so the success text set below must keep
            // starting with "Uploaded" to show green.
            message?.let {
                EllavioCard(Modifier.fillMaxWidth()) {
                    Text(it, color = if (it.startsWith("Uploaded")) ellavioGreen else ellavioRed,
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Enabled only when a file is picked and no upload is running, so a second tap cannot
        // start a parallel upload.
        Box(
            Modifier.fillMaxWidth().padding(18.dp).clip(RoundedCornerShape(16.dp))
                .background(ellavioOrange)
                .clickable(enabled = pickedUri != null && !busy) {
                    // The state is read again inside the handler, and the handler returns early if
                    // no file is picked.
                    val uri = pickedUri ?: return@clickable
                    // busy is set before the coroutine starts, so the next recomposition already
                    // shows the button disabled.
                    busy = true; message = null
                    scope.launch {
                        // Any exception from reading the file or from the upload becomes false
                        // through getOrDefault, so every failure ends in the same red message.
                        val ok = runCatching {
                            // The whole file is read into memory on the IO dispatcher; a null
                            // stream from openInputStream gives null bytes.
                            val bytes = withContext(Dispatchers.IO) {
                                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            }
                            val token = Session.token
                            // Missing bytes or no session token counts as a failure without
                            // calling the API; otherwise "plan.xlsx" stands in as the name when
                            // fileName is null.
                            if (bytes == null || token == null) false
                            else ApiClient.uploadPlan(token, bytes, fileName ?: "plan.xlsx")
                        }.getOrDefault(false)
                        // busy is cleared on both outcomes, after withContext has returned to the
                        // scope's own context.
                        busy = false
                        message = if (ok) "Uploaded ${fileName ?: "file"} ✓" else "Upload failed — check the file format."
                        // onUploaded runs only after a successful upload, and after the message
                        // has been set.
                        if (ok) onUploaded()
                    }
                }.padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (busy) "Uploading…" else "Upload plan", color = Color.White,
                fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Looks up the URI's DISPLAY_NAME through the content resolver. It returns "plan.xlsx" when the
 * query gives no cursor, the column is absent, the cursor has no rows or the lookup throws.
 */
private fun queryName(context: android.content.Context, uri: Uri): String {
    var name = "plan.xlsx"
    runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex gives -1 for an absent column, and moveToFirst must succeed before
            // any value can be read.
            if (idx >= 0 && c.moveToFirst()) name = c.getString(idx)
        }
    }
    return name
}
