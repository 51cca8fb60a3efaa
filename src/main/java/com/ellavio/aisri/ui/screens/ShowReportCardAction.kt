/*
 * Sets the shared showReportCard flag to true on each call and never clears it.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.MutableState

// Opens the report card.
internal class ShowReportCardAction(
    private val showReportCard: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showReportCard.value = true
    }
}
