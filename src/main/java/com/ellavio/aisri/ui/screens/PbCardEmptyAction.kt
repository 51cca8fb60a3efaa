package com.ellavio.aisri.ui.screens

// Default no-op click action for PbCard.
internal object PbCardEmptyAction : () -> Unit {
    /**
     * A single shared instance; clicking a card with it has no effect.
     */
    override fun invoke() {
        // intentionally empty
    }
}
