package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

/** Opens the connected apps and devices screen. */
internal fun NavHostController.openSettingsDevices() = navigate("integrations")
