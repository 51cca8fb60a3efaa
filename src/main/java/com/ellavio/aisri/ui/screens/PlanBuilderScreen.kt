package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Builds a plan from its three inputs in turn — race goal, training days, training
 * preferences — each step's completion opening the next; the server builds the plan from them.
 */
@Composable
fun PlanBuilderScreen(onBack: () -> Unit, onDone: () -> Unit) {
    var step by remember { mutableStateOf(0) }
    when (step) {
        0 -> GoalSetupScreen(onBack = onBack, onComplete = { step = 1 })
        1 -> TrainingDaysScreen(onBack = { step = 0 }, onComplete = { step = 2 })
        else -> TrainingPrefsScreen(onBack = { step = 1 }, onComplete = onDone)
    }
}
