/*
 * Reads the date, type and minutes from the back stack entry's string arguments and shows the
 * strength log screen. Backing out pops one entry. Logging a session bumps a shared refresh token,
 * then unwinds to the calendar if it is on the stack and otherwise resets to main.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachCalRefresh
import com.ellavio.aisri.ui.screens.StrengthLogScreen

/** Strength log route; after logging, returns to the calendar or to main. */
internal class StrengthLogRoute(private val nav: NavHostController)
    : @Composable (androidx.compose.animation.AnimatedContentScope,
                   androidx.navigation.NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        val date = entry.arguments?.getString("date")
            val type = entry.arguments?.getString("type")
            // Missing or non-numeric minutes fall back to 0, so "30" gives 30 and "abc" gives 0.
            val min = entry.arguments?.getString("min")?.toIntOrNull() ?: 0
        StrengthLogScreen(
            date = date,
            type = type,
            durationMinutes = min,
            onBack = { nav.popBackStack() },
            onLogged = {
                CoachCalRefresh.token++
                if (!nav.popBackStack("calendar", inclusive = false)) {
                    // Fallback: no calendar in the back stack — go to main instead.
                    nav.navigate("main") { popUpTo("main") { inclusive = true } }
                }
            }
        )
    }
}
