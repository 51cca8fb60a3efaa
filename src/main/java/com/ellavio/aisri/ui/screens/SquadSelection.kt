package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.GroupFeedItem

// selected squad
object SquadSelection { var item: GroupFeedItem? = null }
