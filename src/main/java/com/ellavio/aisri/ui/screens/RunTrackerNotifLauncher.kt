package com.ellavio.aisri.ui.screens

// the notification permission result is ignored
private object RunTrackerNotifLauncher : (Boolean) -> Unit { override fun invoke(granted: Boolean) {} }
