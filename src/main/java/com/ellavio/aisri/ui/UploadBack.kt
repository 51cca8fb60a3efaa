package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class UploadBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        // Pops the upload screen, returning to whichever screen opened it.
        nav.popBackStack()
    }
}
