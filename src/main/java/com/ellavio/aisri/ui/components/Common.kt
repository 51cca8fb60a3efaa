/*
 * Shared Compose building blocks for the app's screens: a rounded card container, a load-error
 * panel with a retry control, a pace table, section labels and a small badge. PaceTableCard draws
 * its table inside EllavioCard, and the icon variant of SectionLabel draws its text through the
 * plain overload. All of them take their colours from the theme values, and the card also reads
 * EllavioThemeState.dark to decide whether to cast a shadow.
 */
package com.ellavio.aisri.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.api.PaceTableGroup
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioOutline
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute
import com.ellavio.aisri.ui.theme.EllavioThemeState

/** Soft elevated card. */
@Composable
fun EllavioCard(
    modifier: Modifier = Modifier,
    background: Color = ellavioSurface,
    corner: Int = 20,
    padding: PaddingValues = PaddingValues(16.dp),
    content: @Composable () -> Unit,
) {
    // One shape serves shadow, clip and border, so all three follow the same corners; the default
    // corner of 20 becomes a 20.dp radius.
    val shape = RoundedCornerShape(corner.dp)
    // Modifier order matters: the shadow comes before the clip so it is not cut away, the
    // background comes after the clip so it fills only the rounded shape, and padding comes last
    // so content sits inside the border. The dark theme gets 0.dp elevation, so no shadow is
    // drawn.
    Box(
        modifier = modifier
            .shadow(if (EllavioThemeState.dark) 0.dp else 7.dp, shape,
                ambientColor = Color(0x1F0D1117), spotColor = Color(0x2E0D1117))
            .clip(shape)
            .background(background)
            .border(1.dp, ellavioOutline, shape)
            .padding(padding),
    ) { content() }
}

/** Shown when a screen's load fails: a message + a tap-to-retry control. */
@Composable
fun LoadError(onRetry: () -> Unit, message: String = "Couldn't load.", modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = ellavioTextMute, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        // Clipping before clickable keeps the touch ripple inside the rounded corners. Padding
        // after clickable makes the whole padded area respond to taps, not just the text.
        Box(
            Modifier.clip(RoundedCornerShape(12.dp)).background(ellavioSurface)
                .border(1.dp, ellavioOutline, RoundedCornerShape(12.dp))
                .clickable(onClick = onRetry)
                .padding(horizontal = 18.dp, vertical = 10.dp),
        ) { Text("Tap to retry", color = ellavioBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}

/** Renders one pace table — a header row, then one row per effort with its cells. */
@Composable
fun PaceTableCard(group: PaceTableGroup) {
    EllavioCard(modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.Start) {
            // The leading 1.25-weight spacer reserves the width of the effort column, so each
            // header sits over its cell. With three headers the total weight is 4.25, and the
            // effort column takes 1.25/4.25 of the width. Columns line up only when each row has
            // as many cells as there are headers.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1.25f))
                group.headers.forEach {
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        color = ellavioTextMute,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                        softWrap = false, maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // A faint divider goes before every row except the first, so none appears under the
            // header spacing. With no rows, only the header row is drawn.
            group.rows.forEachIndexed { i, row ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(ellavioOutline.copy(alpha = 0.4f)))
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // softWrap is false and maxLines is 1, so a long effort name is cut off rather
                    // than wrapped, which keeps every row the same height.
                    Text(
                        row.effort,
                        modifier = Modifier.weight(1.25f),
                        color = ellavioText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        softWrap = false, maxLines = 1,
                    )
                    row.cells.forEach {
                        Text(
                            it,
                            modifier = Modifier.weight(1f),
                            color = ellavioBlue,
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                            softWrap = false, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, color: Color = ellavioTextMute) {
    // The text is always shown uppercased with wide letter spacing, whatever case the caller
    // passes.
    Text(
        text.uppercase(),
        modifier = modifier,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
    )
}

/** [SectionLabel] behind a small icon in the same colour; with a null icon it is the label alone. */
@Composable
fun SectionLabel(text: String, icon: ImageVector?, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With a null icon, only the label is drawn. The icon has a null content description, so
        // accessibility services treat it as decorative.
        if (icon != null) {
            Icon(icon, null, tint = color, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
        }
        // Passing color by name, without an icon argument, resolves to the Modifier overload
        // above, so this call does not recurse.
        SectionLabel(text, color = color)
    }
}

/** Small coloured badge. */
@Composable
fun Tag(text: String, fg: Color, bg: Color, modifier: Modifier = Modifier) {
    // Clipping before the background gives the badge its rounded fill, and the padding insets the
    // text inside that fill.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // The text is kept to a single unwrapped line, so a long tag widens the badge or is cut
        // off rather than growing taller.
        Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
            softWrap = false, maxLines = 1)
    }
}
