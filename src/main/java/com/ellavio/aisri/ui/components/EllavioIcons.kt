/*
 * Maps a short icon name to a bundled drawable and draws it as a square Material3 Icon of the
 * given size. Unknown names fall back to the run asset, and the icon is treated as decorative.
 */
package com.ellavio.aisri.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ellavio.aisri.R

/** Renders one of the brand icon assets by name. */
@Composable
fun EllavioIcon(name: String, modifier: Modifier = Modifier, size: Dp = 24.dp) {
    // Any name not listed, including a misspelling or different casing, silently shows the run
    // drawable instead of failing.
    val res = when (name) {
        "run" -> R.drawable.ellavio_ic_run
        "pace" -> R.drawable.ellavio_ic_pace
        "long" -> R.drawable.ellavio_ic_long
        "rest" -> R.drawable.ellavio_ic_rest
        "mobility" -> R.drawable.ellavio_ic_mobility
        "strength" -> R.drawable.ellavio_ic_strength
        "squad" -> R.drawable.ellavio_ic_squad
        "trophy" -> R.drawable.ellavio_ic_trophy
        "readiness" -> R.drawable.ellavio_ic_readiness
        "streak" -> R.drawable.ellavio_ic_streak
        "watch" -> R.drawable.ellavio_ic_watch
        "aisri" -> R.drawable.ellavio_ic_aisri
        "strava" -> R.drawable.ic_strava_icon
        "coros" -> R.drawable.ic_coros_icon
        "suunto" -> R.drawable.ic_suunto_icon
        "garmin" -> R.drawable.ic_garmin_logo
        "samsung_health" -> R.drawable.ic_samsung_health_icon
        else -> R.drawable.ellavio_ic_run
    }
    // A null content description means screen readers skip the icon, and Color.Unspecified keeps
    // each asset's own colours rather than applying the surrounding content colour.
    Icon(
        painter = painterResource(res),
        contentDescription = null,
        modifier = modifier.size(size),
        tint = Color.Unspecified,
    )
}
