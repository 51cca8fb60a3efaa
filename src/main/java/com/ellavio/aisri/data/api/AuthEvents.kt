package com.ellavio.aisri.data.api

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single, process-wide auth-expiry signal. [fireExpired] notifies [onExpired]
 * only once until [reset] is called again.
 */
object AuthEvents {
    /**
     * It is invoked on whichever thread calls fireExpired, at most once per reset.
     */
    @Volatile var onExpired: (() -> Unit)? = null

    /** The wording shown to the user when the session expires. */
    const val EXPIRED_MESSAGE = "Your session expired — please sign in again."

    @Volatile var expiredMessage: String? = null

    /**
     * compareAndSet on this flag lets concurrent expiries notify only once.
     */
    private val handled = AtomicBoolean(false)

    /** Signals session expiry; [backendDetail] is the server's own message. */
    fun fireExpired(backendDetail: String) {
        // backendDetail is not used in the message.
        if (handled.compareAndSet(false, true)) {
            // It is set before the callback so the handler can read it.
            expiredMessage = EXPIRED_MESSAGE
            onExpired?.invoke()
        }
    }

    /** Re-arms [fireExpired] so the next expiry fires again. */
    fun reset() {
        // Without this, every later expiry is ignored for the rest of the process.
        handled.set(false)
    }
}
