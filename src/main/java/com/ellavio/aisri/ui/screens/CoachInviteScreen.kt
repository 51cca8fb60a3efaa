/*
 * Shows a form where the user types an email address, picks a role, and sends an invite through
 * ApiClient. Compose state holds the typed address, the chosen role, an in-flight flag and the
 * last outcome message. The send button reads all four values, launches a coroutine in the
 * screen's scope, then writes the message and the flag back, which recomposes the screen. On
 * success the caller's onInvited runs after the message is set, while onBack is only handed to the
 * top bar.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim

import kotlinx.coroutines.launch

@Composable
fun CoachInviteScreen(
    onBack: () -> Unit,
    onInvited: () -> Unit,
) {
    // These values are held with remember, not rememberSaveable, so they reset if the activity is
    // recreated, for example on rotation.
    var email by remember { mutableStateOf("") }
    // Role holds one of the strings in roles. The send step compares it with the literal
    // "Athlete", so renaming that entry would send every invite through inviteCoach.
    var role by remember { mutableStateOf("Athlete") }
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    // The list order sets the chip order from left to right.
    val roles = listOf("Athlete", "Assistant coach")
    // This scope is cancelled when the screen leaves composition. A request still running at that
    // point then never clears sending or calls onInvited.
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().ellavioBg(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailTopBar(title = "Invite", onBack = onBack)

        // The weight gives the scrolling column the height left below the top bar, so
        // verticalScroll measures against a bounded height.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                EllavioIcon(name = "squad", size = 18.dp)
                Spacer(Modifier.size(7.dp))
                SectionLabel(text = "Grow your squad", color = ellavioCyan)
            }

            SectionLabel(text = "Email address")
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                singleLine = true,
                label = { Text("Athlete's email") },
                placeholder = { Text("name@example.com") },
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ellavioText,
                    unfocusedTextColor = ellavioText,
                    focusedContainerColor = ellavioSurfaceAlt,
                    unfocusedContainerColor = ellavioSurfaceAlt,
                    cursorColor = ellavioBlue,
                    focusedBorderColor = ellavioBlue,
                    unfocusedBorderColor = ellavioOutline,
                ),
                modifier = Modifier.fillMaxWidth(),
            )

            SectionLabel(text = "Role")
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip compares its label with role, and a tap sets role, which recomposes
                // both chips. After tapping "Assistant coach", that chip turns blue and "Athlete"
                // falls back to dim text.
                roles.forEach { r ->
                    val sel = r == role
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (sel) ellavioBlue else ellavioSurfaceAlt)
                            .clickable { role = r }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(r, color = if (sel) ellavioText else ellavioTextDim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // The card appears only after a send has finished and stays until the next send
            // replaces the message. Both success and failure are shown in green.
            result?.let { message ->
                EllavioCard(Modifier.fillMaxWidth()) {
                    Text(message, color = ellavioGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(4.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(ellavioOrange)
                    .clickable(enabled = !sending && email.contains("@")) {
                        // Setting the flag before launching disables the button and switches the
                        // label to "Sending…" on the next recomposition.
                        sending = true
                        scope.launch {
                            // Without a session token the invite counts as failed.
                            val token = Session.token
                            // runCatching turns a thrown error into a failed Result, so a network
                            // error still reaches the message and the reset below. The address is
                            // trimmed only here, not in the enable check. The role picks the invite.
                            val res = token?.let {
                                // This value is null when there is no token, and it is a failed
                                // Result when the call throws.
                                runCatching { if (role == "Athlete") ApiClient.inviteAthlete(it, email.trim()) else ApiClient.inviteCoach(it, email.trim()) }
                            }
                            // The check "== true" sends both a null res and a failed Result to the
                            // retry message. The address is read again here when the request ends.
                            // The text field stays editable while sending, so the message shows
                            // whatever the field holds at that moment.
                            result = if (res?.isSuccess == true) "Invite sent to ${email.trim()}." else "Couldn't send the invite. Try again."
                            sending = false
                            // onInvited runs after the success message is stored. If the caller
                            // leaves the screen here, the message may never be seen.
                            if (res?.isSuccess == true) onInvited()
                        }
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.PersonAdd, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                    Spacer(Modifier.size(8.dp))
                    // The label follows sending, so it reverts to "Send invite" once the coroutine
                    // clears the flag.
                    Text(if (sending) "Sending…" else "Send invite", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
