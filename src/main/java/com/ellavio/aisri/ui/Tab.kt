package com.ellavio.aisri.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation tabs in athlete mode. */
enum class Tab(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val ellavio: String? = null,
    val logo: Boolean = false,
) {
    /**
     * Only Today sets logo to true. Its ellavio must be passed as null here because logo follows it
     * positionally.
     */
    Today("today", "Home", Icons.Filled.Home, null, true),
    Plan("plan", "Plan", Icons.Filled.CalendarMonth),
    Metrics("metrics", "Metrics", Icons.Filled.BarChart),
    /**
     * "squad" is an EllavioIcon name.
     */
    Squad("squad", "Compete", Icons.Filled.Groups, "squad"),
    Profile("profile", "You", Icons.Filled.Person),
}
