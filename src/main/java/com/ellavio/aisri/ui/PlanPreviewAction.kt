/*
 * A no-argument navigation action that pushes the plan_preview route when invoked.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class PlanPreviewAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("plan_preview")
    }
}
