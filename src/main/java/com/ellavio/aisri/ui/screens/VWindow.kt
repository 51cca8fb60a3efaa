/*
 * Time windows pairing a display label with a length in days: 7, 30 or 90.
 */
package com.ellavio.aisri.ui.screens

internal enum class VWindow(val label: String, val days: Int) {
    WEEK("Week", 7),
    MONTH("Month", 30),
    Q("3M", 90),
}
