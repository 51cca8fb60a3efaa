package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ellavio.aisri.data.api.WorkoutAccuracy
import com.ellavio.aisri.ui.components.SectionLabel
import com.ellavio.aisri.ui.theme.EllavioCyan
import com.ellavio.aisri.ui.theme.EllavioText

@Composable
fun RunFlowAccuracySwipeContent(
    tabs: List<String>,
    page: Int,
    accuracy: WorkoutAccuracy?,
) {
    // The 168 dp minimum height keeps the card from shrinking when a page has little content.
    Column(Modifier.fillMaxWidth().heightIn(min = 168.dp)) {
        SectionLabel("Workout accuracy", color = EllavioCyan)
        Spacer(Modifier.height(6.dp))
        // page must be a valid index into tabs, or this throws.
        Text(
            tabs[page],
            color = EllavioText,
            fontWeight = FontWeight.Bold,
            fontSize = 17.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Page 0 shows the overall view and page 1 the highest segments. Any other page, including
        // negative ones, shows the lowest segments.
        when (page) {
            0 -> AccOverallPage(accuracy)
            1 -> SegmentPage(accuracy, lowest = false)
            else -> SegmentPage(accuracy, lowest = true)
        }
    }
}
