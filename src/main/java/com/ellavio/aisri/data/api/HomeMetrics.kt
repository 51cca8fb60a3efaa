/*
 * Gathers the section objects for one date string into a single value; no field has a default, so
 * every section must be passed, and only healthFlag may be null.
 */
package com.ellavio.aisri.data.api

data class HomeMetrics(
    val date: String,

    val sources: HomeSources,
    val readiness: HomeReadiness,
    val energy: HomeEnergy,
    val trainingStatus: HomeTrainingStatus,
    val loadFocus: HomeLoadFocus,
    val intensityMinutes: HomeIntensityMinutes,
    val fitnessAge: HomeFitnessAge,
    val healthFlag: String?,

    val sleep: HomeSleep,
    val recovery: HomeRecovery,
    val daily: HomeDaily,
    val deviceLoad: HomeDeviceLoad,
    val engine: HomeEngine,
)
