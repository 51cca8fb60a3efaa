/*
 * Holds a list of inbox events together with an unread count.
 */
package com.ellavio.aisri.data.api

data class Inbox(
    val events: List<InboxEvent>,
    val unreadCount: Int,
)
