package com.ellavio.aisri.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.ui.theme.ellavioText
import com.ellavio.aisri.ui.theme.ellavioTextMute

/** Top bar of a pushed screen: back arrow, one-line title and an optional trailing slot. */
@Composable
fun DetailTopBar(title: String, onBack: () -> Unit, end: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(24.dp).clickable(onClick = onBack),
            tint = ellavioText)
        Spacer(Modifier.size(12.dp))
        // weight(1f) keeps the trailing slot at the end; a long title is cut with an ellipsis.
        Text(title, color = ellavioText, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        end?.invoke()
    }
}

/** Small "i" that opens an explanation. */
@Composable
fun InfoButton(onClick: () -> Unit) {
    Icon(Icons.Outlined.Info, "More info", Modifier.size(18.dp).clickable(onClick = onClick),
        tint = ellavioTextMute)
}
