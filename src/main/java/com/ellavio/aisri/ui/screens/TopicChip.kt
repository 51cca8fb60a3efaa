package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.Composable
import com.ellavio.aisri.ui.screens.workouts.OptionChip

/** A forum topic filter chip; it is the workout library's option chip. */
@Composable
fun TopicChip(text: String, selected: Boolean, onClick: () -> Unit) = OptionChip(text, selected, onClick = onClick)
