package com.ellavio.aisri.ui.screens

/**
 * Stateless singleton that ignores every call, for () -> Unit parameters.
 */
private object HomeScreenNoop7 : () -> Unit {
    override fun invoke() { }
}
