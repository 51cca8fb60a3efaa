/*
 * Bundles an optional group, a list of clubs, an optional week record and the feed items.
 */
package com.ellavio.aisri.data.api

data class GroupFeed(val group: ClubInfo?, val clubs: List<ClubInfo>, val myWeek: GroupWeek?, val feed: List<GroupFeedItem>)
