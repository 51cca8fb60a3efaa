/*
 * Invoking it calls AuthEvents.fireExpired with a fixed reason string.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.AuthEvents

private object WatchSetupExpired : Function0<Unit> {
    override fun invoke() {
        AuthEvents.fireExpired("watch claim: sign in again")
    }
}
