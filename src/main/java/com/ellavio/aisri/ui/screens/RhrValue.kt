package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.ReadingPoint

// Rhr value: null-propagating access through a safe-call chain.
private val RhrValue: (ReadingPoint) -> Double? = { it.rhr?.toDouble() }
