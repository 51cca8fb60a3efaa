/*
 * Stores the inbox unread count in a state; if the request fails, the previous count stays.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient

internal suspend fun loadInboxUnread(tok: String, inboxUnread: MutableState<Int>) {
    runCatching { inboxUnread.value = ApiClient.inbox(tok).unreadCount }
}
