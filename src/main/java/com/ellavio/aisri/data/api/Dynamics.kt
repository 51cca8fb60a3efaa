/*
 * Bundles an activity count with a list of DynMetric entries.
 */
package com.ellavio.aisri.data.api

data class Dynamics(
    val activityCount: Int,
    val metrics: List<DynMetric>,
)
