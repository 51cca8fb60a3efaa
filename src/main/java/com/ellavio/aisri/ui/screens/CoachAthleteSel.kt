package com.ellavio.aisri.ui.screens

/** The athlete the coach has drilled into from the roster. */
object CoachAthleteSel {
    /**
     * Plain vars, not Compose state, so changes trigger no recomposition.
     */
    var id: String? = null
    var name: String? = null
}
