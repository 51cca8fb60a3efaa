package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

import kotlinx.coroutines.launch

/** Create an account with name, email and password; then email verification follows. */
@Composable
fun RegisterScreen(onRegistered: () -> Unit, onBack: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().ellavioBg()) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = ellavioText,
            modifier = Modifier.padding(18.dp).size(24.dp).clickable { onBack() }.align(Alignment.TopStart))
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp),
            Arrangement.Center,
            Alignment.CenterHorizontally,
        ) {
            SectionLabel("GET STARTED", color = ellavioCyan)
            Spacer(Modifier.height(8.dp))
            Text("Create your account", color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("We'll send a link to verify your email.", color = ellavioTextDim, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))

            AuthField(name, "Name")
            Spacer(Modifier.height(12.dp))
            AuthField(email, "Email", keyboard = KeyboardType.Email)
            Spacer(Modifier.height(12.dp))
            AuthField(pass, "Password", show = show)

            if (error.value.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(error.value, color = ellavioRedText, fontSize = 12.sp)
            }

            Spacer(Modifier.height(20.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ellavioOrange)
                    .clickable(enabled = !loading.value && email.value.isNotBlank() && pass.value.isNotEmpty()) {
                        loading.value = true
                        error.value = ""
                        scope.launch { registerSignUp(onRegistered, email, pass, name, error, loading) }
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (loading.value) "Creating account…" else "Create account", color = Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(14.dp))
            Text("Already have an account? Sign in", color = ellavioTextMute, fontSize = 14.sp,
                modifier = Modifier.clickable { onBack() })
        }
    }
}
