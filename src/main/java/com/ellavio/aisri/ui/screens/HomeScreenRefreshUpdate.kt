package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.AppUpdate

/** Re-read app update availability. */
internal suspend fun refreshAppUpdate() {
    // No runCatching here, so any exception reaches the caller.
    AppUpdate.refresh()
}
