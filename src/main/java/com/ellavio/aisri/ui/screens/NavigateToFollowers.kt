package com.ellavio.aisri.ui.screens

/** Followers / Following rows open the respective browse screens. */
internal class NavigateToFollowers(
    private val pid: String?,
    private val onNavigate: (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        val id = pid
        // A null pid makes the tap do nothing; no route is built.
        if (id != null) {
            onNavigate("followers/$id")
        }
    }
}
