package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.ActivityItem

/**
 * Receive activities data and pass it to computeVolume.
 */
internal class ActivitiesCallback(
    private val computeVolume: (List<ActivityItem>) -> Unit
) : (List<ActivityItem>) -> Unit {
    override fun invoke(acts: List<ActivityItem>) {
        // Adapts computeVolume to the callback shape ApiClient.activitiesList takes.
        computeVolume(acts)
    }
}
