package com.ellavio.aisri.data

// A GPS track captured by the in-app recorder, held here until it is cleared.
// Points are (lat, lng, Int) triples.

object RecordedRun
{
    var points: List<Triple<Double, Double, Int>> = emptyList()
    var distanceM: Double = 0.0
    var movingTimeS: Int = 0

    /** ISO-8601 time the recording started, if the recorder captured one. */
    var startTimeIso: String? = null

    /** When the run was started from a planned workout, the date it was scheduled. */
    var plannedLogDate: String? = null

    // Also drops plannedLogDate, so the next run isn't logged against an old planned date.
    fun clear()
    {
        points = emptyList()
        distanceM = 0.0
        movingTimeS = 0
        startTimeIso = null
        plannedLogDate = null
    }
}
