package com.ellavio.aisri.ui.screens

/**
 * Ignore an unused string action.
 */
internal object ProgressScreenIgnoreString : (String) -> Unit {
    /**
     * Discards the message and returns Unit, for callers needing a string callback.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") msg: String) = Unit
}
