package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.ui.components.EllavioCard
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.theme.EllavioGreen
import com.ellavio.aisri.ui.theme.EllavioOrange
import com.ellavio.aisri.ui.theme.EllavioOutline
import com.ellavio.aisri.ui.theme.EllavioText
import com.ellavio.aisri.ui.theme.EllavioTextDim
import com.ellavio.aisri.ui.theme.EllavioTextMute

/**
 * A null primary or secondary label leaves that button out entirely, so its callback can never
 * fire.
 */
@Composable
private fun ProviderRow(
    name: String, connected: Boolean, icon: String,
    primary: String?, onPrimary: () -> Unit,
    secondary: String?, onSecondary: () -> Unit,
    busy: Boolean,
) {
    EllavioCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The icon is half-transparent while disconnected.
            EllavioIcon(icon, Modifier.alpha(if (connected) 1f else 0.5f), 36.dp)
            Spacer(Modifier.size(12.dp))
            // Weight takes the leftover width, pushing the buttons to the row's end.
            Column(Modifier.weight(1f)) {
                Text(name, color = EllavioText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (connected) "Connected · auto-sync on" else "Not connected",
                    color = if (connected) EllavioGreen else EllavioTextMute, fontSize = 12.sp,
                )
            }
            secondary?.let {
                // The clip comes before clickable so the press ripple stays inside the rounded
                // shape, and clickable comes before padding so the padded area is also tappable.
                Box(Modifier.clip(RoundedCornerShape(10.dp)).border(1.dp, EllavioOutline, RoundedCornerShape(10.dp))
                    .clickable(enabled = !busy) { onSecondary() }.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text(it, color = EllavioTextDim, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The gap exists only alongside a secondary button, so a lone primary sits flush
                // at the end.
                Spacer(Modifier.size(8.dp))
            }
            primary?.let {
                Box(Modifier.clip(RoundedCornerShape(10.dp)).background(EllavioOrange)
                    .clickable(enabled = !busy) { onPrimary() }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // While busy, only the primary label turns into an ellipsis, and both buttons
                    // ignore taps; the secondary keeps its text.
                    Text(if (busy) "…" else it, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
