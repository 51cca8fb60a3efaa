/*
 * Lays out a race card's date, distance and city as small cyan semibold labels that wrap inside a
 * FlowRow. Each label is left out when its text is blank, and the city is also left out when it is
 * null.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.api.Race
import com.ellavio.aisri.ui.theme.ellavioCyan

@Composable
fun FlowRowScope.RaceCardFlowRowContent(r: Race) {
    // The blank check runs on the formatted text rather than the raw date, so an empty formatting
    // result hides the label.
    val dateText: String = fmtRaceDate(r.raceDate)

    if (dateText.isNotBlank()) {
        Text(
            dateText,
            color = ellavioCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    if (r.distanceLabel.isNotBlank()) {
        Text(
            r.distanceLabel,
            color = ellavioCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Copied to a local so that the null check smart-casts it to String for Text.
    val cityBlock = r.city
    if (!cityBlock.isNullOrBlank()) {
        Text(
            cityBlock,
            color = ellavioCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
