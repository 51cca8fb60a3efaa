/*
 * A Compose screen that collects an email address and asks the backend to send a password-reset
 * link. Two pieces of remembered state drive it: the text field writes email, and the send button
 * reads email and sending to decide whether it can be tapped and what label it shows. A tap sets
 * sending, then launches a coroutine that calls ApiClient.forgotPassword with the trimmed address,
 * clears sending and calls onSent. The back arrow calls onBack directly, whether or not a request
 * is in flight.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioBg

import kotlinx.coroutines.launch

/** Request a password-reset email. Always advances to the confirmation step,
 *  whether or not the request succeeds. */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit, onSent: () -> Unit) {
    var email by remember { mutableStateOf("") }
    // While true, the button's clickable is disabled and its label reads "Sending…", so a pending
    // request blocks another.
    var sending by remember { mutableStateOf(false) }
    // This scope is tied to the composition, so leaving the screen mid-request cancels the
    // coroutine before onSent runs.
    val scope = rememberCoroutineScope()

    // TopStart alignment lets the back arrow sit in the corner, while the inner column centres the
    // form on its own.
    Box(Modifier.fillMaxSize().ellavioBg(), contentAlignment = Alignment.TopStart) {
        // Padding is applied before size and clickable, so the 18dp margin lies outside the 24dp
        // tap target.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ellavioText,
            modifier = Modifier.padding(18.dp).size(24.dp).clickable { onBack() }.align(Alignment.TopStart))

        // Arrangement.Center keeps the form vertically centred whatever the screen height.
        Column(Modifier.fillMaxSize().padding(horizontal = 28.dp), Arrangement.Center,
            Alignment.CenterHorizontally) {
            // RoundedCornerShape(50) means 50 percent corners, which turns the 64dp square into a
            // circle.
            Box(Modifier.size(64.dp).clip(RoundedCornerShape(50)).background(ellavioSurfaceAlt),
                contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Email, null, tint = ellavioCyan, modifier = Modifier.size(30.dp))
            }
            Spacer(Modifier.height(20.dp))
            SectionLabel("RESET ACCESS", color = ellavioCyan)
            Spacer(Modifier.height(8.dp))
            Text("Forgot password?", color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Enter your email and we'll send you a link to reset your password.",
                color = ellavioTextDim, fontSize = 14.sp)

            Spacer(Modifier.height(24.dp))
            // The only check on this input is the non-blank test on the send button.
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ellavioText, unfocusedTextColor = ellavioText,
                    focusedContainerColor = ellavioSurfaceAlt, unfocusedContainerColor = ellavioSurfaceAlt,
                    cursorColor = ellavioCyan, focusedBorderColor = ellavioCyan, unfocusedBorderColor = ellavioOutline),
            )

            Spacer(Modifier.height(20.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ellavioOrange)
                    .clickable(enabled = !sending && email.isNotBlank()) {
                        // Set synchronously, before the coroutine starts, so the next
                        // recomposition disables the button and swaps its label.
                        sending = true
                        scope.launch {
                            // runCatching discards any exception from the call, so a failed
                            // request takes the same path as a successful one.
                            runCatching { ApiClient.forgotPassword(email.trim()) }
                            // Cleared before onSent, so the button is enabled again if this screen
                            // stays shown.
                            sending = false
                            onSent()   // advance whether or not the request succeeded
                        }
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows sending: "Sending…" from the tap until the request finishes.
                Text(if (sending) "Sending…" else "Send reset link", color = Color.White,
                    fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
        }
    }
}
