/*
 * Coach screen that shows the shared AlertsList titled "Risk alerts".
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun CoachAlertsScreen(onBack: () -> Unit) {
    AlertsList("Risk alerts", onBack)
}
