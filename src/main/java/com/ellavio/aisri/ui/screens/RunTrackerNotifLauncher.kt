package com.ellavio.aisri.ui.screens

// the notification permission result is ignored
internal object RunTrackerNotifLauncher : (Boolean) -> Unit { override fun invoke(granted: Boolean) {} }
