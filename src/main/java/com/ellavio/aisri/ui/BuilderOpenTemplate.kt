/*
 * Opens a template's route and removes the new-builder entry, so Back skips the builder.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

class BuilderOpenTemplate(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(wid: String) {
        nav.navigate("workout_template/$wid") { popUpTo("workout_builder_new") { inclusive = true } }
    }
}
