/*
 * Forwards each invocation to the onDone callback it was built with.
 */
package com.ellavio.aisri.ui.screens

private class WatchLinkedCardDone(
    private val onDone: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        this.onDone()
    }
}
