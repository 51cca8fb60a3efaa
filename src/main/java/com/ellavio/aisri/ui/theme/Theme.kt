/*
 * Wraps content in a MaterialTheme whose color scheme follows the dark flag of EllavioThemeState,
 * and keeps the window's status and navigation bars in step with it. After each successful
 * composition a side effect paints both bars and sets their icon contrast from that same flag.
 */
package com.ellavio.aisri.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val Color_White = Color.White

@Composable
fun EllavioTheme(content: @Composable () -> Unit) {
    val dark = EllavioThemeState.dark

    // Both builders get the same named colors, so the two schemes differ only in the defaults each
    // builder fills in for slots not listed here.
    val scheme = if (dark) {
        darkColorScheme(
            primary = ellavioBlue,
            onPrimary = Color_White,
            secondary = ellavioNavy,
            onSecondary = ellavioText,
            background = ellavioBg,
            onBackground = ellavioText,
            surface = ellavioSurface,
            onSurface = ellavioText,
            surfaceVariant = ellavioSurfaceAlt,
            onSurfaceVariant = ellavioTextDim,
            outline = ellavioOutline,
            error = ellavioRed,
            onError = Color_White
        )
    } else {
        lightColorScheme(
            primary = ellavioBlue,
            onPrimary = Color_White,
            secondary = ellavioNavy,
            onSecondary = ellavioText,
            background = ellavioBg,
            onBackground = ellavioText,
            surface = ellavioSurface,
            onSurface = ellavioText,
            surfaceVariant = ellavioSurfaceAlt,
            onSurfaceVariant = ellavioTextDim,
            outline = ellavioOutline,
            error = ellavioRed,
            onError = Color_White
        )
    }

    val view = LocalView.current
    // Preview tools run in edit mode without an Activity window, so the bar styling is skipped
    // there.
    if (!view.isInEditMode) {
        // Tint the system bars to the app background and pick matching icon contrast
        SideEffect {
            // Needs the view's context to be an Activity itself, since any other context fails
            // this cast.
            val window = (view.context as Activity).window
            window.statusBarColor = ellavioBg.toArgb()
            window.navigationBarColor = ellavioBg.toArgb()
            val insets = WindowCompat.getInsetsController(window, view)
            // A light appearance draws dark icons, so when dark is false the icons are dark.
            insets.isAppearanceLightStatusBars = !dark
            insets.isAppearanceLightNavigationBars = !dark
        }
    }

    MaterialTheme(
        colorScheme = scheme,
        typography = EllavioTypography,
        content = content
    )
}
