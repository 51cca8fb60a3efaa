package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.ReadingPoint

// Score value: null-propagating access through a safe-call chain.
private val ScoreValue: (ReadingPoint) -> Double? = { it.score?.toDouble() }
