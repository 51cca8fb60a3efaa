/*
 * Compose screen where a user enters the reset code from an email and a new password twice, then
 * submits them through ApiClient.resetPassword. ResetPasswordScreen keeps all form state in
 * remembered variables. It works out a validity flag on every recomposition and enables the submit
 * button only when that flag is true and no request is running. A coroutine started from the
 * button runs the request: success calls onDone, and failure re-enables the button and shows a
 * message. Field draws each input with the theme colors and masks the password inputs.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

import kotlinx.coroutines.launch

/** Set a new password with the emailed reset code. */
@Composable
fun ResetPasswordScreen(onBack: () -> Unit, onDone: () -> Unit) {
    // Stored exactly as typed; surrounding whitespace is removed only when the code is sent.
    var token by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Set before the request starts and cleared on both success and failure, so a second tap
    // cannot send a duplicate request while one is in flight.
    var busy by remember { mutableStateOf(false) }
    // Null hides the error line; a new submit resets it to null.
    var msg by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the composition, so leaving the screen cancels a pending request.
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition, for example token "abc" with pw and confirm both "secret"
    // gives true, but a pw of "12345" (length 5) gives false, and so does a token made only of
    // spaces; pw is not trimmed, so spaces count toward the 6 characters.
    val valid = token.isNotBlank() && pw.length >= 6 && pw == confirm

    Box(Modifier.fillMaxSize().ellavioBg()) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
            tint = ellavioText,
            modifier = Modifier
                .padding(18.dp)
                .size(24.dp)
                .clickable { onBack() }
                .align(Alignment.TopStart),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            SectionLabel("NEW PASSWORD", color = ellavioCyan)
            Spacer(Modifier.height(8.dp))
            Text("Reset password", color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Paste the reset code from your email, then set a new password.",
                color = ellavioTextDim, fontSize = 14.sp,
            )
            Spacer(Modifier.height(20.dp))

            Field(token, { token = it }, "Reset code from email")
            Spacer(Modifier.height(12.dp))
            Field(pw, { pw = it }, "New password", password = true)
            Spacer(Modifier.height(12.dp))
            Field(confirm, { confirm = it }, "Confirm password", password = true)

            // Shown only after a failed request, between the fields and the button.
            msg?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = ellavioTextMute, fontSize = 12.sp)
            }

            Spacer(Modifier.height(20.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(ellavioOrange)
                    .clickable(enabled = valid && !busy) {
                        // busy and msg change before the launch, so the label switches to
                        // "Resetting…" and any old error disappears on the same frame.
                        busy = true
                        msg = null
                        scope.launch {
                            // Sends the trimmed code with the untrimmed password, and any
                            // exception thrown by the call is routed to onFailure instead of
                            // crashing the screen.
                            runCatching { ApiClient.resetPassword(token.trim(), pw) }
                                .onSuccess { busy = false; onDone() }
                                .onFailure {
                                    busy = false
                                    msg = "Couldn't reset — the code may be invalid or expired."
                                }
                        }
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows busy, so it returns to "Reset password" once either outcome
                // clears the flag.
                Text(
                    if (busy) "Resetting…" else "Reset password",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }

            // Checks only that the two entries match, not the length, so pw "abc" with an empty
            // confirm already shows the hint.
            if (pw.isNotEmpty() && pw != confirm) {
                Spacer(Modifier.height(10.dp))
                Text("Passwords don't match", color = ellavioTextMute, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Stateless input: the caller owns the text and gets each edit back through onChange.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ellavioText, unfocusedTextColor = ellavioText,
            focusedContainerColor = ellavioSurfaceAlt, unfocusedContainerColor = ellavioSurfaceAlt,
            focusedBorderColor = ellavioCyan, unfocusedBorderColor = ellavioOutline,
            focusedLabelColor = ellavioCyan, unfocusedLabelColor = ellavioTextMute, cursorColor = ellavioCyan,
        ),
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}
