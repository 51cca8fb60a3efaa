package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.Composable

/** Shows all alerts. */
@Composable
fun AlertsScreen(onBack: () -> Unit) = AlertsList("Alerts", onBack)
