/*
 * Renders one chat message for a lazy list. KuraChatItemContent looks up the message by index and
 * hands it to Bubble, which lays out the bubble and an optional workout card. The sender flag
 * decides alignment and colours. onStartRun is passed through unchanged to the card's button.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioSurfaceAlt
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextDim
import com.ellavio.aisri.ui.theme.ellavioTextMute

internal class KuraChatItemContent(private val items: List<ChatMsg>, private val onStartRun: () -> Unit) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index past the end throws.
        val msg = this.items[index]
        Bubble(msg, this.onStartRun)
    }
}

/**
 * One chat message: mine on the right in blue, Coach Kura's on the left. A reply that suggests a
 * workout carries a card with it and a "Start run" button.
 */
@Composable
private fun Bubble(msg: ChatMsg, onStartRun: () -> Unit) {
    // The sender flag picks the side: End pushes my messages right, Start keeps Kura's on the
    // left.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (msg.fromMe) Arrangement.End else Arrangement.Start) {
        // The 300dp cap on width makes long text wrap inside the bubble instead of spanning the
        // row.
        Column(
            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(18.dp))
                .background(if (msg.fromMe) ellavioBlue else ellavioSurface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(msg.text, color = if (msg.fromMe) Color.White else ellavioTextDim, fontSize = 14.sp)
            // The workout card appears only when workoutLabel is non-null; its subtitle is added
            // only if workoutSub is also present.
            msg.workoutLabel?.let { label ->
                Spacer(Modifier.height(8.dp))
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ellavioSurfaceAlt).padding(10.dp)) {
                    Text(label, color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    msg.workoutSub?.let { Text(it, color = ellavioTextMute, fontSize = 12.sp) }
                    Spacer(Modifier.height(8.dp))
                    // Clip and background come before clickable, so the touch ripple follows the
                    // rounded shape. Padding comes after, so the padded area is also tappable.
                    Box(
                        Modifier.clip(RoundedCornerShape(10.dp)).background(ellavioBlue)
                            .clickable(onClick = onStartRun).padding(horizontal = 14.dp, vertical = 7.dp),
                    ) { Text("Start run", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
