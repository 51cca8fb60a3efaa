/*
 * Shows an email-verification prompt that asks the server for the account's address and verified
 * flag using the session token, then redraws from three state values. A counter used as the
 * LaunchedEffect key drives re-checks: while the account is unverified, the main button increments
 * it and the effect runs again. Once the account is verified, the same button calls onVerified
 * instead. The "Skip for now" link also calls onVerified. The back arrow calls onBack at any time.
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

/**
 * "Verify your email" reminder. Checks the verification status with the
 * server and lets the user continue once it is verified, re-check on demand,
 * or skip for now.
 */
@Composable
fun VerifyEmailScreen(onBack: () -> Unit, onVerified: () -> Unit) {
    // Stays null until a check succeeds, so the message falls back to "your email" or "Your
    // email".
    var email by remember { mutableStateOf<String?>(null) }
    var verified by remember { mutableStateOf(false) }
    // Set to true once the first check ends and never reset, so later re-checks keep showing the
    // previous message rather than "Checking…".
    var loaded by remember { mutableStateOf(false) }
    // Serves only as a trigger: each increment gives a new key (0 to 1, 1 to 2 and so on), which
    // restarts the LaunchedEffect below.
    var refresh by remember { mutableStateOf(0) }

    // Runs on first composition and again whenever refresh changes; a change while a request is
    // still running cancels that run before the new one starts.
    LaunchedEffect(refresh) {
        // Without a token nothing is fetched, but loading still counts as done.
        Session.token?.let { token ->
            runCatching {
                // The result is read as a pair: first holds the address, second the verified flag.
                val res = ApiClient.verificationStatus(token)
                email = res.first
                verified = res.second
            }
        }
        // Also reached after a failed request, so the skip link still appears when the server
        // cannot be reached.
        loaded = true
    }

    Box(modifier = Modifier.fillMaxSize().ellavioBg()) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, "Back",
            modifier = Modifier.padding(18.dp).size(24.dp)
                .clickable { onBack() }.align(Alignment.TopStart),
            tint = ellavioText,
        )
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // RoundedCornerShape(50) rounds the corners by 50 percent, which turns the 72 dp
            // square into a circle.
            Box(
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(50)).background(ellavioSurfaceAlt),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (verified) Icons.Filled.CheckCircle else Icons.Filled.MarkEmailUnread,
                    null,
                    modifier = Modifier.size(36.dp),
                    tint = if (verified) ellavioGreen else ellavioCyan,
                )
            }
            Spacer(Modifier.height(20.dp))
            SectionLabel(if (verified) "ALL SET" else "ONE MORE STEP", color = ellavioCyan)
            Spacer(Modifier.height(8.dp))
            Text(
                if (verified) "Email verified" else "Verify your email",
                color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = when {
                    // Checked first, so until the first check ends the text reads "Checking…"
                    // whatever the other state holds.
                    !loaded -> "Checking…"
                    verified -> "${email ?: "Your email"} is verified — you're all set."
                    else -> "We sent a verification link to ${email ?: "your email"}. " +
                        "Tap it, then check again."
                },
                color = ellavioTextDim, fontSize = 14.sp,
            )
            Spacer(Modifier.height(24.dp))

            // The action depends on verified: when false, a tap only increments refresh to ask the
            // server again; when true, it navigates through onVerified.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(ellavioOrange)
                    .clickable { if (verified) onVerified() else refresh++ }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (verified) "Continue" else "I've verified — check again",
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }

            // Shown only once the first check has ended and the account is still unverified; after
            // verification, Continue replaces it.
            if (!verified && loaded) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "Skip for now",
                    color = ellavioTextMute, fontSize = 14.sp,
                    modifier = Modifier.clickable { onVerified() },
                )
            }
        }
    }
}
