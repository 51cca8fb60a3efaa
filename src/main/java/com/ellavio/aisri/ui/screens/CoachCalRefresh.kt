package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable counter; bumping it makes the coach calendar re-fetch. */
object CoachCalRefresh {
    /**
     * Always increment; writing an equal value triggers no recomposition.
     */
    var token by mutableStateOf(0)
}
