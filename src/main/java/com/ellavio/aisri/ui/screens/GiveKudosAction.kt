/*
 * Sends a kudos for the feed item's activity when a session token exists and discards the API
 * result.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.ellavio.aisri.data.api.GroupFeedItem

internal class GiveKudosAction(private val item: GroupFeedItem) {
    suspend operator fun invoke() {
        Session.token?.let { ApiClient.giveKudos(it, item.activityId) }
    }
}
