package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

/** Squad links open on the root controller, the same way inbox links do. */
internal fun openSquadLink(rootNav: NavHostController): (String) -> Unit = { link -> inboxNavigate(rootNav, link) }
