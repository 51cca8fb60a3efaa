package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.api.MyWatchStatus
import com.ellavio.aisri.ui.theme.EllavioOrange
import com.ellavio.aisri.ui.theme.EllavioOutline
import com.ellavio.aisri.ui.theme.EllavioTextDim

// Read and write helpers for the watch section's state and the unlink target.

private fun readWatchStatus(state: MutableState<MyWatchStatus?>) = state.value
private fun readBoolean(state: MutableState<Boolean>) = state.value
private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readInt(state: MutableState<Int>) = state.value
private fun writeInt(state: MutableState<Int>, value: Int) { state.value = value }
private fun readUnlinkTarget(state: MutableState<UnlinkTarget?>) = state.value
private fun readBoolean2(state: MutableState<Boolean>) = state.value
private fun writeBoolean2(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readString(state: MutableState<String?>) = state.value
private fun readString2(state: MutableState<String?>) = state.value
private fun readBoolean3(state: MutableState<Boolean>) = state.value
private fun writeBoolean3(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun writeString(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeString2(state: MutableState<String>, value: String) { state.value = value }
/**
 * This takes a non-null status, so it cannot be used to clear the state.
 */
private fun writeWatchStatus(state: MutableState<MyWatchStatus?>, value: MyWatchStatus) { state.value = value }
private fun writeUnlinkTarget(state: MutableState<UnlinkTarget?>, value: UnlinkTarget?) { state.value = value }
private fun writeString3(state: MutableState<String?>, value: String?) { state.value = value }
private fun writeString4(state: MutableState<String?>, value: String?) { state.value = value }

// Clears the pending messages and busy flag, then opens the confirmation for the given target.
private fun ask(
    pendingConfirm: MutableState<String?>,
    feedback: MutableState<String?>,
    busy: MutableState<Boolean>,
    unlinkTarget: MutableState<UnlinkTarget?>,
    step: UnlinkTarget,
) {
    // The earlier messages and busy flag are reset before the target is set, so a new confirmation
    // never opens with a previous action's result or busy state.
    writeString3(pendingConfirm, null)
    writeString4(feedback, null)
    writeBoolean3(busy, false)
    writeUnlinkTarget(unlinkTarget, step)
}

@Composable
private fun SmallButton(label: String, primary: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. clip comes first so the fill and the click ripple are cut to
    // the 10.dp corners, and padding comes after clickable so the padded area is part of the touch
    // target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .let { m ->
                if (primary) m.background(EllavioOrange)
                else m.border(1.dp, EllavioOutline, RoundedCornerShape(10.dp))
            }
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (primary) Color.White else EllavioTextDim,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
