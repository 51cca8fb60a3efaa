package com.ellavio.aisri.ui

import androidx.navigation.NavOptionsBuilder

/**
 * Navigation options for the save-to-main hop; the pop runs before main is pushed.
 */
internal object SaveRunOnMainOptions : (NavOptionsBuilder) -> Unit {

    // Clears everything up to and including the old main entry, so the run flow leaves the back stack.
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.popUpTo("main", SaveRunOnMainPopUp)
    }

}
