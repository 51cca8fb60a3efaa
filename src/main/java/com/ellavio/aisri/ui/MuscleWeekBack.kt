package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class MuscleWeekBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Pops the muscle week screen, returning to whichever screen opened it.
        nav.popBackStack()
    }
}
