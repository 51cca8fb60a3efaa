package com.ellavio.aisri.ui.screens

/** Tabs with their display labels. */
internal enum class MTab(val label: String) {
    VITALS("Vitals"),
    TRENDS("Trends"),
    RISK("Risk"),
    /**
     * DYNAMICS is shown with the label "Form", not its name.
     */
    DYNAMICS("Form"),
    ZONES("Zones"),
}
