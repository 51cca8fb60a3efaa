/*
 * Runs a watch-linking screen where the user types or pastes a six-digit code, claims it through
 * ApiClient, and then shows either a confirmation card or an error. WatchSetupScreen keeps all UI
 * state in remembered MutableStates and hands them to two top-level helpers. setWatchPairCode
 * normalizes input. linkWatch runs the network claim in the screen's coroutine scope and maps each
 * WatchClaimResult to state changes. A file-level timestamp holds a rate-limit block that outlives
 * one screen instance, and each new screen seeds its local block state from it. The rate-limit
 * message is the only error text that editing the code leaves on screen.
 */
package com.ellavio.aisri.ui.screens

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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.WatchPairLogic
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.WatchClaimResult
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.DetailTopBar
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioGreen
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioRedText
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.ellavioBg
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

private const val MSG_FORMAT = "Enter the 6-digit code shown on your watch."
private const val MSG_EXPIRED = "That code has expired or isn't valid. On your watch, reopen ELLAVIO for a fresh code (codes last 10 minutes)."
private const val MSG_ALREADY = "You already have a linked watch. Linking this one adds it; unlink the old one if you replaced it."
private const val MSG_SIGN_IN = "Please sign in again to link your watch."
private const val MSG_OFFLINE = "No connection — check your internet and try again."
/**
 * MSG_RATE is compared by value in setWatchPairCode and in the block-expiry effect, so changing
 * this text alone is safe, but other messages must not match it.
 */
private const val MSG_RATE = "Too many attempts. Wait 10 minutes and try again."
/**
 * Fallback block length when the server gives no retry hint: 10 × 60 × 1000 = 600000 ms.
 */
private const val CLAIM_BLOCK_MS = 10L * 60L * 1000L

/** Process-wide rate-limit block; not persisted. */
@Volatile private var claimBlockedUntilMs = 0L

/**
 * Links a watch by entering the 6-digit code shown on it; shows a confirmation card
 * once the watch is linked.
 */
@Composable
fun WatchSetupScreen(onBack: () -> Unit, onDone: () -> Unit = onBack) {
    val scope = rememberCoroutineScope()
    // TextFieldValue rather than String so the cursor can be pinned to the end after each
    // normalization.
    val code = remember { mutableStateOf(TextFieldValue("")) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val signIn = remember { mutableStateOf(false) }
    val linkedAthlete = remember { mutableStateOf<String?>(null) }
    val didLink = remember { mutableStateOf(false) }
    val alreadyLinked = remember { mutableStateOf(false) }
    // Seeded from the process-wide timestamp at first composition, so leaving and reopening the
    // screen during a block keeps Link disabled.
    val blockedUntil = remember { mutableLongStateOf(claimBlockedUntilMs) }
    // Recomputed only on recomposition; the clock passing does not recompose by itself, which is
    // why the effect below clears blockedUntil when the window ends.
    val blocked = blockedUntil.longValue > System.currentTimeMillis()

    // Re-enable Link once the block window elapses.
    LaunchedEffect(blockedUntil.longValue) {
        // Keyed on the block timestamp, so a new rate limit cancels the running delay and starts
        // one for the new end time; a past or zero value does nothing.
        val remaining = blockedUntil.longValue - System.currentTimeMillis()
        if (remaining > 0) {
            delay(remaining)
            // Writing 0 forces a recomposition in which blocked turns false. The file-level
            // timestamp is left alone because it is already in the past.
            blockedUntil.longValue = 0L
            // Only the rate-limit message is cleared here, so an error shown for a later attempt
            // is kept.
            if (error.value == MSG_RATE) error.value = null
        }
    }

    // One-active-watch note: a soft hint, never a hard block.
    LaunchedEffect(Unit) {
        // Without a session token the hint is skipped; runCatching drops any network or parse
        // failure, so the hint simply stays hidden.
        val tok = Session.token ?: return@LaunchedEffect
        runCatching { alreadyLinked.value = ApiClient.myWatch(tok).connected }
    }

    val codeFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current

    // Typing and pasting both go through this, so both get the same normalization and error
    // clearing.
    fun applyCode(raw: String) {
        setWatchPairCode(code, error, raw)
    }

    // Focus the code field; skipped once linked.
    LaunchedEffect(didLink.value) {
        // Re-runs when didLink changes; runCatching keeps a focus request that cannot be served
        // from failing the effect.
        if (!didLink.value) runCatching { codeFocus.requestFocus() }
    }

    // Redefined on every recomposition, so it captures the current code text and the blocked flag
    // computed on that pass.
    fun link() = linkWatch(code.value.text, blocked, keyboard, scope, busy, error, signIn, linkedAthlete, didLink, code, blockedUntil)

    Column(modifier = Modifier.fillMaxSize().ellavioBg(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        DetailTopBar("Link your watch", onBack)
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start
        ) {
            // Once linked, the input, hints and buttons leave the composition and only the
            // confirmation card remains.
            if (didLink.value) {
                LinkedCard(linkedAthlete.value, onDone)
            } else {
                // How to get the code from the watch.
                EllavioCard(Modifier.fillMaxWidth()) {
                    SectionLabel("How it works", Icons.Outlined.Watch, ellavioCyan)
                    PairStep("1", "On your watch, open ELLAVIO", "It shows a 6-digit link code.")
                    PairStep("2", "Enter the code below and tap Link watch", "Your workouts sync to it automatically.")
                }
                if (alreadyLinked.value) {
                    EllavioCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Watch, null, tint = ellavioCyan, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.size(6.dp)); Text(MSG_ALREADY, color = ellavioText, fontSize = 12.sp, lineHeight = 17.sp)
                        }
                    }
                }
                SectionLabel("Code on your watch", null, ellavioCyan)
                // Six digit boxes drawn in the decoration of a BasicTextField.
                BasicTextField(
                    value = code.value,
                    onValueChange = { applyCode(it.text) },
                    modifier = Modifier.fillMaxWidth().focusRequester(codeFocus)
                        .semantics {
                            // Marks the field as a one-time code so autofill services can offer a
                            // code received by SMS.
                            contentType = androidx.compose.ui.autofill.ContentType.SmsOtpCode
                            contentDescription = "watch.code"
                        },
                    enabled = !busy.value,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { link() }),
                    decorationBox = {
                        val digits = code.value.text
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Always six boxes whatever the text length. A box past the typed text
                            // shows an empty string through getOrNull.
                            repeat(6) { index ->
                                val ch = digits.getOrNull(index)?.toString().orEmpty()
                                // The box at the next free position is highlighted. With "123"
                                // typed, box index 3 gets the 2 dp blue border. With six digits,
                                // no index equals 6, so none is highlighted. While busy, none is
                                // highlighted either.
                                val active = index == digits.length && !busy.value
                                Box(
                                    modifier = Modifier.width(46.dp).height(56.dp).clip(RoundedCornerShape(12.dp))
                                        .background(ellavioSurfaceAlt)
                                        .border(
                                            width = if (active) 2.dp else 1.dp,
                                            color = if (active) ellavioBlue else ellavioOutline,
                                            shape = RoundedCornerShape(12.dp)
                                        )
                                        .clickable {
                                            // Tapping any box focuses the single underlying field
                                            // and raises the keyboard, since the boxes themselves
                                            // take no input.
                                            runCatching { codeFocus.requestFocus() }
                                            keyboard?.show()
                                        },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(ch, color = ellavioText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Text(
                        "Paste code",
                        color = ellavioBlue,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !busy.value) {
                                // An empty clipboard or one with no text is ignored; otherwise the
                                // text is normalized exactly like typed input.
                                clipboard.getText()?.text?.let { applyCode(it) }
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    )
                }
                error.value?.let { Text(it, color = ellavioRedText, fontSize = 12.5.sp, lineHeight = 18.sp) }
                if (signIn.value) Text("Sign in again ›", color = ellavioBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { })
                // Same three conditions that linkWatch checks, so the button and the keyboard Done
                // action accept the same cases.
                val enabled = WatchPairLogic.isComplete(code.value.text) && !busy.value && !blocked
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(if (enabled) ellavioBlue else ellavioSurface)
                        .border(1.dp, if (enabled) ellavioBlue else ellavioOutline, RoundedCornerShape(14.dp))
                        .clickable(enabled = enabled) { link() }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Label priority is busy, then blocked, then the default label; a busy claim
                    // shows "Linking…" even if a block is also active.
                    Text(
                        if (busy.value) "Linking…" else if (blocked) "Try again in a few minutes" else "Link watch",
                        color = if (enabled) Color.White else ellavioTextMute, fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
                }
                Text("No ELLAVIO app on your watch yet? Garmin: install ELLAVIO from the Connect IQ store. You can also link on a computer at watchlink.example/watch.", color = ellavioTextMute, fontSize = 11.5.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Replaces the field with the normalized code, placing the cursor after the last character so
 * further typing appends.
 */
private fun setWatchPairCode(code: MutableState<TextFieldValue>, error: MutableState<String?>, raw: String) {
    val v = WatchPairLogic.normalizeCode(raw)
    code.value = TextFieldValue(v, selection = TextRange(v.length))
    // Any edit clears a stale error except the rate-limit notice, which must stay until the block
    // expires.
    if (error.value != null && error.value != MSG_RATE) error.value = null
}

private fun linkWatch(
    code: String, blocked: Boolean,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String?>, signIn: MutableState<Boolean>,
    linkedAthlete: MutableState<String?>, didLink: MutableState<Boolean>,
    codeState: MutableState<TextFieldValue>,
    blockedUntil: androidx.compose.runtime.MutableLongState
) {
    // Repeats the UI gating so the keyboard Done action cannot start a claim that the button would
    // refuse. The busy check also drops taps while a claim is already running.
    if (!WatchPairLogic.isComplete(code) || busy.value || blocked) return
    val token = Session.token
    // A missing token short-circuits before any network call and shows the sign-in prompt instead.
    if (token == null) { signIn.value = true; error.value = MSG_SIGN_IN; return }
    // busy is set before the coroutine starts, so a second call in the same frame already sees it
    // and returns.
    busy.value = true; error.value = null; signIn.value = false
    keyboard?.hide()
    scope.launch {
        // Any thrown exception ends the attempt with a generic message and resets busy, so the
        // form is usable again.
        val result = try { ApiClient.watchPairClaim(token, code) } catch (e: Exception) {
            busy.value = false; error.value = "Couldn't link the watch — try again."; return@launch
        }
        // busy is cleared before the result is applied, so every branch below leaves the form
        // enabled.
        busy.value = false
        when (result) {
            is WatchClaimResult.Linked -> {
                linkedAthlete.value = result.athlete
                didLink.value = true
            }
            WatchClaimResult.InvalidFormat -> {
                // Defensive only — linking is gated on isComplete.
                error.value = MSG_FORMAT
            }
            WatchClaimResult.ExpiredOrInvalid -> {
                // Clear the boxes and ask for a fresh code.
                setWatchPairCode(codeState, error, "")
                // Must come after the clearing call, which resets error to null; in the reverse
                // order this message would be wiped at once.
                error.value = MSG_EXPIRED
            }
            is WatchClaimResult.RateLimited -> {
                // retryAfterSec is in seconds: 120 gives 120000 ms; null falls back to
                // CLAIM_BLOCK_MS, 600000 ms.
                val blockMs = result.retryAfterSec?.let { it * 1000L } ?: CLAIM_BLOCK_MS
                // The shared timestamp is written first so other instances of this screen pick up
                // the block. The local state is then set to restart the expiry effect.
                claimBlockedUntilMs = System.currentTimeMillis() + blockMs
                blockedUntil.longValue = claimBlockedUntilMs
                error.value = MSG_RATE
            }
            WatchClaimResult.SignInAgain -> {
                signIn.value = true
                error.value = MSG_SIGN_IN
            }
            WatchClaimResult.NoConnection -> {
                error.value = MSG_OFFLINE
            }
            is WatchClaimResult.Failed -> {
                // Never surface raw JSON/HTTP in the UI — fall back to a friendly message.
                val detail = result.detail
                // Server text is shown only if it is short and has no brackets or braces. "Code
                // already used" passes, while a 200-character string or one containing '{' falls
                // back to the generic message.
                val safe = if (detail == null || detail.length > 160 || detail.contains('[') || detail.contains('{')) {
                    null
                } else {
                    detail
                }
                error.value = safe ?: "Couldn't link the watch — try again."
            }
        }
    }
}

@Composable
private fun LinkedCard(athlete: String?, onDone: () -> Unit) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(50)).background(ellavioGreen),
                contentAlignment = Alignment.Center
            ) { Text("✓", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black) }
            Spacer(Modifier.height(12.dp))
            // A null athlete falls back to "your account", so the card always reads as a full
            // sentence.
            Text("Watch linked to ${athlete ?: "your account"}.", color = ellavioText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Open ELLAVIO on the watch — today's workout loads automatically.", color = ellavioTextDim, fontSize = 13.sp, lineHeight = 18.sp)
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ellavioBlue)
                    .clickable { onDone() }.padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) { Text("Done", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
private fun PairStep(n: String, title: String, sub: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // RoundedCornerShape(50) rounds each corner by 50 percent, so the 30 dp box is drawn as a
        // circle holding the step number.
        Box(
            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(50)).background(ellavioSurfaceAlt),
            contentAlignment = Alignment.Center
        ) { Text(n, color = ellavioCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = ellavioTextDim, fontSize = 12.sp)
        }
    }
}
