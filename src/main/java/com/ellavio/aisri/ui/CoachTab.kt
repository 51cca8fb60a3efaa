package com.ellavio.aisri.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Navigation tabs in coach mode. */
enum class CoachTab(val route: String, val label: String, val icon: ImageVector, val ellavio: String? = null) {
    /**
     * The c_ prefix keeps these routes apart from the athlete-mode Tab routes. Each ellavio value is
     * a name EllavioIcon recognises.
     */
    Athletes("c_athletes", "Athletes", Icons.Filled.Groups, "squad"),
    Groups("c_groups", "Community", Icons.Filled.Forum),
    Rankings("c_rankings", "Rankings", Icons.Filled.BarChart, "pace"),
    Inbox("c_inbox", "Inbox", Icons.Filled.Notifications),
    Coach("c_coach", "Coach Kura", Icons.Filled.Person),
}
