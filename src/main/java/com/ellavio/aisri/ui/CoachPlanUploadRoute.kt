/*
 * Hosts the plan upload screen as a destination, and cancelling and a finished upload both pop the
 * controller's stack.
 */
package com.ellavio.aisri.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.CoachPlanUploadScreen

internal class CoachPlanUploadRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // After uploading, this entry is popped rather than kept.
        CoachPlanUploadScreen(onBack = { nav.popBackStack() }, onUploaded = { nav.popBackStack() })
    }
}
