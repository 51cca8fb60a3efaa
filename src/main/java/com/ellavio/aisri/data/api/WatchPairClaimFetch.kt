package com.ellavio.aisri.data.api

import com.ellavio.aisri.data.WatchPairLogic
import org.json.JSONObject

/**
 * Redeems [rawCode] as a watch-pairing code. A failed request maps to
 * [WatchClaimResult.NoConnection]; otherwise the server's reply decides the outcome.
 */
suspend fun watchPairClaimFetch(rawCode: String, token: String): WatchClaimResult {
    // The code is normalized before sending, so the raw input never reaches the server.
    val code = WatchPairLogic.normalizeCode(rawCode)
    val (status, raw, fallbackMsg) = try {
        ApiClient.requestOnce(
            "POST", "/coach-kura/watch-pair/claim",
            JSONObject().put("code", code), token,
        )
    } catch (e: AuthExpiredException) {
        throw e                                      // auth expiry is passed on, not treated as offline
    } catch (e: Exception) {
        // Any other exception means no reply was read, so the user is shown NoConnection.
        return WatchClaimResult.NoConnection
    }
    return WatchPairLogic.claimOutcome(status, raw, fallbackMsg)
}
