/*
 * Asks the API whether the signed-in user has posture data and shows one of four states: loading,
 * a load error with retry, a "no scans yet" card, or a card pointing to the latest scan. Three
 * remembered states drive it: the tri-state result, a failure flag and an attempt counter that
 * keys the effect. Retry clears the flag and bumps the counter, which restarts the check.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.LoadError
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg

// ── Body scan ───────────────────────────────────────────────────────────────
// Shows whether the signed-in user has any posture data; null while loading.

@Composable
fun BodyScanScreen(onBack: () -> Unit) {
    // Stays null until a call succeeds; true or false then picks which card is drawn.
    val hasData = remember { mutableStateOf<Boolean?>(null) }
    // Only read while the result is still null, so a later success hides the error without
    // clearing this flag.
    val loadFailed = remember { mutableStateOf(false) }
    // Only used as the effect key; each retry raises it, for example 0 to 1, which cancels and
    // relaunches the check.
    val attempt = remember { mutableStateOf(0) }
    // Keyed on the attempt count, so the check runs when the screen enters composition and on each
    // retry, not on each recomposition.
    androidx.compose.runtime.LaunchedEffect(attempt.value) {
        val token = Session.token ?: return@LaunchedEffect
        // Only a successful call sets the value; a thrown error marks the load as failed so a
        // retry can be offered.
        runCatching { ApiClient.postureHasData(token) }
            .onSuccess { hasData.value = it }
            .onFailure { loadFailed.value = true }
    }
    Column(Modifier.fillMaxSize().ellavioBg()) {
        DetailTopBar("Body scan", onBack)
        // Weight makes this inner column fill the height left under the top bar, so only the
        // content scrolls and the bar stays put.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            SectionLabel("Posture & movement", color = ellavioCyan)
            when (hasData.value) {
                // The flag is cleared before the counter changes, so "Loading…" shows again while
                // the relaunched check runs, because the result is still null.
                null -> if (loadFailed.value) LoadError({ loadFailed.value = false; attempt.value++ }, "Couldn't load posture data.")
                    else Text("Loading…", color = ellavioTextMute, fontSize = 14.sp)
                false -> EllavioCard(Modifier.fillMaxWidth()) {
                    Text("No posture scans yet", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("Run a balance or stability check in the Akira app — it will appear here.", color = ellavioTextMute, fontSize = 12.sp, lineHeight = 18.sp)
                }
                true -> EllavioCard(Modifier.fillMaxWidth()) {
                    Text("Latest posture scan", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("Review your latest scan in detail on the Akira app.", color = ellavioTextMute, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
            // The 14 dp gap from spacedBy is added before this spacer, so the last card ends up
            // with 22 dp below it.
            Spacer(Modifier.size(8.dp))
        }
    }
}
