package com.ellavio.aisri.ui.screens

import android.content.Context
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.WatchUnlinkResult

/**
 * The phone's side of the link to the user's watch app. The watch pairs with a code and reports
 * to the server, so its reachability, the ping and the forget-device command go through the
 * my-watch endpoints. Without a session, or when a call fails, each answer is false.
 */
class WatchCompanion(@Suppress("UNUSED_PARAMETER") ctx: Context) {
    /** True while the server holds a link to at least one watch. */
    suspend fun hasReachableNode(): Boolean {
        val token = Session.token ?: return false
        return runCatching { ApiClient.myWatch(token).connected }.getOrDefault(false)
    }

    /** Asks for the watch's status again; true when it still answers as linked. */
    suspend fun sendPing(): Boolean = hasReachableNode()

    /** Unlinks every watch of the account, which signs the watch app out. */
    suspend fun sendUnlink(): Boolean {
        val token = Session.token ?: return false
        return runCatching { ApiClient.unlinkAllWatches(token) is WatchUnlinkResult.AllUnlinked }.getOrDefault(false)
    }
}
