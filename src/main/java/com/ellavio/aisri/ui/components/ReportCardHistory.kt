/*
 * Renders a titled column of label/value rows from a ReportCard's training totals, one HistRow per
 * figure, skipping optional rows whose value is null or, for cross-training, not positive.
 */
package com.ellavio.aisri.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.api.ReportCard
import com.ellavio.aisri.ui.theme.ellavioText

@Composable
fun ReportCardHistory(card: ReportCard) {
    Column {
        Text("Training history", color = ellavioText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        HistRow("Runs", card.runs.toString())
        HistRow("Distance", String.format("%.1f km", card.km))
        // Integer division splits timeMin into whole hours and leftover minutes, e.g. 135 becomes
        // "2h 15m".
        HistRow("Time", "${card.timeMin / 60}h ${card.timeMin % 60}m")
        HistRow("Elevation", "${card.elevM} m")
        card.avgHr?.let { HistRow("Avg heart rate", "$it bpm") }
        if (card.cross > 0) HistRow("Cross-training", card.cross.toString())
        // Shows two decimals, e.g. 1.234 becomes "1.23".
        card.acwr?.let { HistRow("Load balance", String.format("%.2f", it)) }
    }
}
