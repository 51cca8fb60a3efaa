package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.CoachCalPlan

/** The day (and whose) the coach drilled into from the grid — athlete id, ISO date, optional workout
 *  seed. */
object CoachDaySel {
    /**
     * Plain fields, not Compose state, so changes here trigger no recomposition.
     */
    var athleteId: String? = null
    var dateIso: String? = null
    var seed: String? = null
    var completedId: Long? = null

    /** Self-mode flag for the selected day; [editable] tells whether it may be changed. */
    var selfMode: Boolean = false
    /**
     * Starts true, so a selection that never sets this is editable.
     */
    var editable: Boolean = true

    /** Resolved workout plan for the selected day. */
    var plan: CoachCalPlan? = null
}
