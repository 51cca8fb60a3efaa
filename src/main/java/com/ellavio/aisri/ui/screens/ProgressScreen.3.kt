package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.ui.theme.EllavioBlue
import com.ellavio.aisri.ui.theme.EllavioGreen
import com.ellavio.aisri.ui.theme.EllavioOrange
import com.ellavio.aisri.ui.theme.EllavioRed
import com.ellavio.aisri.ui.theme.EllavioText
import com.ellavio.aisri.ui.theme.EllavioTextMute

// Tabular figures so numbers line up.
private val Tnum = TextStyle(fontFeatureSettings = "tnum")

/** A compact hero stat: big bold value over a small muted label. */
@Composable
private fun HeroStat(value: String, label: String, modifier: Modifier) {
    Column(modifier) {
        Text(
            value,
            color = EllavioText,
            fontWeight = FontWeight.Black,
            fontSize = 24.sp,
            style = Tnum,
        )
        Text(label, color = EllavioTextMute, fontSize = 11.sp)
    }
}

/** One source row with a coloured status dot. */
@Composable
private fun SourceRow(name: String, sub: String, on: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 50 percent corner radius on a square box draws a circle. It is green when on and muted
        // otherwise.
        Box(
            Modifier.size(9.dp).clip(RoundedCornerShape(50))
                .background(if (on) EllavioGreen else EllavioTextMute),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(name, color = EllavioText, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            Text(sub, color = EllavioTextMute, fontSize = 11.sp)
        }
    }
}

/** "▲ +3 this week" style delta chip used next to change values. */
private fun pctChip(diff: Double): String {
    // Negative values keep their own minus sign from format, so the down arrow adds none. Zero
    // counts as up ("▲ +0"), and 2.6 shows "▲ +3 this week".
    val arrow = if (diff >= 0) "▲ +" else "▼ "
    return arrow + "%.0f".format(diff) + " this week"
}

/**
 * Branches go from highest threshold down because the first match wins. 75 and above is green,
 * 55–74 blue, 40–54 orange, and anything lower red. For example, 60 gives blue and 39 gives red.
 */
private fun readyRingColor(v: Int): Color = when {
    v >= 75 -> EllavioGreen
    v >= 55 -> EllavioBlue
    v >= 40 -> EllavioOrange
    else -> EllavioRed
}
