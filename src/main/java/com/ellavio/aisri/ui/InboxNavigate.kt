package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

/**
 * Follows an inbox or squad link (the server's deep_link) as a route of the root graph, e.g.
 * "challenge_detail/7". A link that names no destination opens nothing.
 */
internal fun inboxNavigate(nav: NavHostController, link: String) {
    runCatching { nav.navigate(link) }
}
