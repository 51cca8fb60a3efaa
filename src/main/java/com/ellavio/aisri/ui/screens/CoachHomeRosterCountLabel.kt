/*
 * Shows the size of the filtered roster as an uppercase count line inside a lazy list item.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ellavio.aisri.data.api.CoachAthlete
import com.ellavio.aisri.ui.theme.ellavioCyan

internal class RosterCountLabel(private val filtered: List<CoachAthlete>) {
    @Composable
    fun LazyItemScope.CountLabel() {
        // The plural suffix is added whenever the size is not 1: 1 gives "1 ATHLETE", while 0 and
        // 3 give "0 ATHLETES" and "3 ATHLETES".
        Text(
            filtered.size.toString() + " ATHLETE" + (if (filtered.size == 1) "" else "S"),
            color = ellavioCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp
        )
    }
}
