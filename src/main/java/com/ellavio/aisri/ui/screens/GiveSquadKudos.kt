/*
 * Sends kudos for the item's activity, and does nothing when no session token exists.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.GroupFeedItem

internal suspend fun giveSquadKudos(item: GroupFeedItem) {
    val token = Session.token ?: return
    ApiClient.giveKudos(token, item.activityId)
}
