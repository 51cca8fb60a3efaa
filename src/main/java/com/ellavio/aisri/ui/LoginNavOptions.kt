package com.ellavio.aisri.ui

import androidx.navigation.NavOptionsBuilder

// Pops the back stack up to and including the login destination.
internal object LoginNavOptions : (NavOptionsBuilder) -> Unit {
    /**
     * A single shared stateless object; the pop happens before the new login entry is pushed.
     */
    override fun invoke(navigate: NavOptionsBuilder) { navigate.popUpTo("login", InclusivePopUpTo) }
}
