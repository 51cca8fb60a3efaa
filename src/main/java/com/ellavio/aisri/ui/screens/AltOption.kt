package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.TodayChoice

/** An alternative option with a title, a subtitle and an optional choice. */
internal data class AltOption(val title: String, val sub: String, val choice: TodayChoice?)
