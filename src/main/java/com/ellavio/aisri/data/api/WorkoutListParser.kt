/*
 * Exposes ApiClient.parseWorkoutList as a (String) -> List<WorkoutTemplate> function object.
 */
package com.ellavio.aisri.data.api

internal object WorkoutListParser : (String) -> List<WorkoutTemplate> {
    override fun invoke(raw: String) = ApiClient.parseWorkoutList(raw)
}
