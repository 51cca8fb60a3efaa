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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.api.AuthEvents
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioOrange
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

import kotlinx.coroutines.launch

/** Sign in with email and password; links to sign-up and password reset. */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onRegister: () -> Unit, onForgotPassword: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    // A forced sign-out leaves its wording in AuthEvents; it is shown once, here.
    val error = remember { mutableStateOf(AuthEvents.expiredMessage.orEmpty().also { AuthEvents.expiredMessage = null }) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val appContext = LocalContext.current.applicationContext

    Box(Modifier.fillMaxSize().ellavioBg()) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp),
            Arrangement.Center,
            Alignment.CenterHorizontally,
        ) {
            SectionLabel("WELCOME BACK", color = ellavioCyan)
            Spacer(Modifier.height(8.dp))
            Text("Sign in to ELLAVIO", color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Log in to see today's session and your progress.", color = ellavioTextDim, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))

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
                        scope.launch { loginSignIn(appContext, onLoginSuccess, email, pass, error, loading) }
                    }
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (loading.value) "Signing in…" else "Sign in", color = Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(14.dp))
            Text("Forgot password?", color = ellavioCyan, fontSize = 14.sp,
                modifier = Modifier.clickable { onForgotPassword() })
            Spacer(Modifier.height(10.dp))
            Text("New here? Create an account", color = ellavioTextMute, fontSize = 14.sp,
                modifier = Modifier.clickable { onRegister() })
        }
    }
}

/**
 * A single-line outlined field in the sign-in colours. With [show] it is a password field whose
 * eye button flips the masking (PasswordVisibilityToggle).
 */
@Composable
internal fun AuthField(
    value: MutableState<String>,
    label: String,
    keyboard: KeyboardType = KeyboardType.Text,
    show: MutableState<Boolean>? = null,
) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (show != null) KeyboardType.Password else keyboard),
        visualTransformation = if (show != null && !show.value) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = show?.let { s ->
            {
                IconButton(onClick = PasswordVisibilityToggle(s)) {
                    Icon(if (s.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        if (s.value) "Hide password" else "Show password", tint = ellavioTextMute)
                }
            }
        },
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
